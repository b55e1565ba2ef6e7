/*
 * The only way edited text leaves the dialog is through onTextSet, which subclasses supply. Its
 * return value decides whether the dialog closes, so a rejected input keeps the dialog open with
 * the typed text intact. The constructor fills both fields and sends both buttons to the single
 * onClick, which tells them apart by view id.
 */
package wan.util.showtime;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Dialog that edits the texts standing before and after one item of the overlay, shown around the
 * item's label. OK hands both to onTextSet and closes when it returns true; Cancel closes.
 */
public abstract class PrePostTextDialog extends Dialog implements View.OnClickListener {

    private final EditText preText, postText;

    public PrePostTextDialog(Context context, int titleRes, int itemLabelRes, String pre, String post) {
        super(context);
        setTitle(titleRes);
        setContentView(R.layout.showtime_prepost);
        preText = (EditText) findViewById(R.id.pre_text);
        preText.setText(pre);
        ((TextView) findViewById(R.id.item_label)).setText(itemLabelRes);
        postText = (EditText) findViewById(R.id.post_text);
        postText.setText(post);
        findViewById(R.id.buttonOK).setOnClickListener(this);
        findViewById(R.id.buttonCancel).setOnClickListener(this);
    }

    /** Takes the confirmed texts; returns true when the dialog may close. */
    public abstract boolean onTextSet(String pre, String post);

    @Override
    public void onClick(View v) {
        // Short-circuit order matters: Cancel dismisses without calling onTextSet, while OK calls
        // it, and a false result leaves the dialog on screen.
        if (v.getId() == R.id.buttonCancel
                || onTextSet(preText.getText().toString(), postText.getText().toString())) dismiss();
    }
}
