package com.gardelix.android.account;

import static org.junit.Assert.*;

import com.gardelix.android.AppTest;
import com.gardelix.android.LiveProfile;
import com.gardelix.android.ui.MainActivity;
import org.junit.Test;

public class SigninTest extends AppTest {
    @Test
    public void signInOpensMainActivity() throws Exception {
        String email = email("ann");
        String pin = account(email);
        MainActivity main = signIn(email);
        assertFalse(main.isFinishing());
        assertEquals(pin, LiveProfile.getApplication().getPIN());
    }
}
