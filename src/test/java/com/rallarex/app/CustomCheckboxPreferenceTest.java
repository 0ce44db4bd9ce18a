/*
 * Checks that CustomCheckboxPreference, when bound to a row holding a single-line title view, sets
 * the title text and turns single-line mode off so a long title can wrap. The row is built by
 * hand, with the title view given the android.R.id.title id, and it is passed in through the
 * test-only holder factory.
 */
package com.rallarex.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
  @Test
  public void boundTitleWraps() {
    Context context = RuntimeEnvironment.getApplication();
    LinearLayout row = new LinearLayout(context);
    TextView title = new TextView(context);
    title.setId(android.R.id.title);
    title.setSingleLine(true);
    row.addView(title);
    CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
    preference.setTitle("A title long enough to need a second line");
    preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
    assertTrue(title.getText().length() > 0);
    assertFalse(title.isSingleLine());
  }
}
