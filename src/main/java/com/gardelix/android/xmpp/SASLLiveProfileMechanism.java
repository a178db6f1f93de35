package com.gardelix.android.xmpp;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.util.StringUtils;

/**
 * SASL mechanism "LIVEPROFILE": sends the credentials base64 encoded and answers
 * challenges with a hex HMAC-SHA1 proof.
 */
public class SASLLiveProfileMechanism extends SASLMechanism {

    private static final String TAG = SASLLiveProfileMechanism.class.getSimpleName();

    public SASLLiveProfileMechanism(SASLAuthentication connection) {
        super(connection);
    }

    @Override
    protected void authenticate() {
        sendAuth("");
    }

    @Override
    public void authenticate(String username, String host, String password) {
        if (username == null || password == null) {
            throw new IllegalStateException("Invalid parameters!");
        }

        sendAuth(StringUtils.encodeBase64("\u0000" + username + "\u0000" + password));

    }

    @Override
    public void challengeReceived(String challenge) {
        String recieved = new String(StringUtils.decodeBase64(challenge));
        recieved = recieved.substring(6);

        StringBuilder proof = new StringBuilder("vr=");
        String pwdHmacString = null;
        try {
            SecretKeySpec pwdHmacKey = new SecretKeySpec(getKeyBytes(), "HmacSHA1");
            Mac pwdHmacFct = Mac.getInstance("HmacSHA1");
            pwdHmacFct.init(pwdHmacKey);
            proof.append(toHex(pwdHmacFct.doFinal(recieved.getBytes("UTF8"))));
            pwdHmacString = StringUtils.encodeBase64(proof.toString());
        } catch (Exception ex){
        }
        Response response = null;
        if (pwdHmacString == null) {
            response = new Response();
        } else {
            response = new Response(pwdHmacString);
        }
        // Send the challenge response to the server
        getSASLAuthentication().send(response);
    }

    private String toHex(byte[] input){
        StringBuffer output= new StringBuffer();

        for(int i = 0; i < input.length; i++){
            int value = ((input[i] & 240) >>> 4);
            if(value < 0 || value > 9){value += 87;}
            else{value += 48;}
            output.append((char)value);
            value = ((input[i]) & 15);
            if(value < 0 || value > 9){value += 87;}
            else{value += 48;}
            output.append((char)value);
        }

        return output.toString();
    }


    @Override
    protected String getName() {
        return "LIVEPROFILE";
    }

    private byte[] getKeyBytes()
    {
        return ("YOUR_HMAC_KEY").getBytes();
    }


    protected void sendAuth(String authenticationText) {
        // Send the authentication to the server
        getSASLAuthentication().send(new AuthMechanism(getName(), authenticationText));
    }
}
