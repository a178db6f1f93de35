// Stands in for the IM app's com.android.im.app.Markup: smiley texts become their images, links become links.
package com.android.im.app;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.util.Linkify;

import com.gardelix.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Markup {
	/** Index-aligned with R.array.default_smiley_texts and default_smiley_names. */
	public static final int[] DEFAULT_SMILEY_RES_IDS = {
		R.drawable.emoji_e00e, R.drawable.emoji_e022, R.drawable.emoji_e023, R.drawable.emoji_e056,
		R.drawable.emoji_e105, R.drawable.emoji_e106, R.drawable.emoji_e335, R.drawable.emoji_e401,
		R.drawable.emoji_e402, R.drawable.emoji_e403, R.drawable.emoji_e405, R.drawable.emoji_e40d,
		R.drawable.emoji_e415, R.drawable.emoji_e416, R.drawable.emoji_e418, R.drawable.emoji_e421
	};

	private final Resources mResources;
	private final HashMap<String, Integer> mSmileys = new HashMap<String, Integer>();
	private final Pattern mPattern;

	public Markup(Resources res) {
		mResources = res;
		String[] texts = res.getStringArray(R.array.default_smiley_texts);
		for (int i = 0; i < texts.length; i++) {
			mSmileys.put(texts[i], DEFAULT_SMILEY_RES_IDS[i]);
		}
		// Longer texts first, so a smiley is not matched by a shorter one it starts with.
		List<String> sorted = new ArrayList<String>(mSmileys.keySet());
		Collections.sort(sorted, (a, b) -> b.length() - a.length());
		StringBuilder regex = new StringBuilder();
		for (String text : sorted) {
			regex.append(regex.length() > 0 ? "|" : "").append(Pattern.quote(text));
		}
		mPattern = Pattern.compile(regex.toString());
	}

	public CharSequence applyEmoticons(CharSequence text) {
		if (text == null) {
			return null;
		}
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		Matcher m = mPattern.matcher(text);
		while (m.find()) {
			Drawable d = mResources.getDrawable(mSmileys.get(m.group()));
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			builder.setSpan(new ImageSpan(d), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder;
	}

	public CharSequence markup(CharSequence text) {
		SpannableString linked = new SpannableString(text);
		Linkify.addLinks(linked, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
		return applyEmoticons(linked);
	}
}
