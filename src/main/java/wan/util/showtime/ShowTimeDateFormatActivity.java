/*
 * Reuses the memo editor with its own title, hint and result key. resultKey is set before
 * super.onCreate, and the title and text that the parent filled from the MEMO extras are then
 * replaced.
 */
package wan.util.showtime;

import android.os.Bundle;

/**
 * The memo editor for the custom date pattern, which comes and goes back as the extra
 * DATE_FORMAT_EDIT. The overlay checks the pattern when it uses it.
 */
public class ShowTimeDateFormatActivity extends ShowTimeMemoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        resultKey = "DATE_FORMAT_EDIT";
        super.onCreate(savedInstanceState);
        titleText.setText(R.string.str_editor_date_format);
        editText.setHint(R.string.str_editor_date_format_hint);
        editText.setText(getIntent().getStringExtra("DATE_FORMAT_EDIT"));
    }
}
