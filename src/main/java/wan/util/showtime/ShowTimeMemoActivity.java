/*
 * A one-line editor whose answer goes back through setResult. Subclasses change resultKey before
 * super.onCreate and replace the title and text after it. Both buttons share onClick, which
 * finishes the activity either way.
 */
package wan.util.showtime;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Edits one line of text: the title comes as the extra MEMO_TEXT and the text as MEMO_EDIT. OK
 * returns RESULT_OK with the edited text under resultKey (MEMO_TEXT here), Cancel RESULT_CANCELED.
 */
public class ShowTimeMemoActivity extends Activity implements View.OnClickListener {

    /**
     * Subclasses replace this before super.onCreate; ShowTimeDateFormatActivity uses
     * DATE_FORMAT_EDIT.
     */
    String resultKey = "MEMO_TEXT";

    TextView titleText;

    EditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.showtime_memo);
        titleText = (TextView) findViewById(R.id.memo_title);
        titleText.setText(getIntent().getStringExtra("MEMO_TEXT"));
        editText = (EditText) findViewById(R.id.memo_edit);
        editText.setText(getIntent().getStringExtra("MEMO_EDIT"));
        findViewById(R.id.buttonOK).setOnClickListener(this);
        findViewById(R.id.buttonCancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonOK) {
            // Only OK returns the text; any other view id counts as a cancel.
            setResult(RESULT_OK, new Intent().putExtra(resultKey, editText.getText().toString()));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
