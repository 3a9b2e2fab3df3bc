package co.telvedor.cotaxi;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

/**
 * An address field with a drawable on its left and a clear control on its right. A touch on the
 * clear control calls the OnClearListener. The start field can also show the automatic start
 * location instead of a typed address.
 */
public class ClearableAutoCompleteTextView extends AutoCompleteTextView {

    public boolean isStart = false;
    public boolean automaticLocation = false;

    private Drawable leftDrawable;
    private Drawable clearDrawable;
    private OnClearListener onClearListener;

    public interface OnClearListener {
        void onClear();
    }

    public ClearableAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        clearDrawable = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        showDrawables();

        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a touch that ends on the clear control clears the field.
                if (event.getAction() == MotionEvent.ACTION_UP && onClearListener != null
                        && event.getX() > getWidth() - getPaddingRight() - clearDrawable.getIntrinsicWidth()) {
                    onClearListener.onClear();
                    return true;
                }
                return false;
            }
        });
    }

    public void setLeftDrawable(Drawable drawable) {
        leftDrawable = drawable;
        showDrawables();
    }

    public void setIsStart(boolean isStart) {
        this.isStart = isStart;
    }

    public boolean isAutomaticLocation() {
        return automaticLocation;
    }

    public void setOnClearListener(OnClearListener onClearListener) {
        this.onClearListener = onClearListener;
    }

    /**
     * Shows the automatic start location in place of a typed address; the field takes no typing
     * until deactivateAutomaticLocation.
     */
    public void activateAutomaticLocation() {
        // No filtering, so the label is not sent to the suggestion service.
        setText(getResources().getString(R.string.automatic_location), false);
        setFocusable(false);
    }

    public void deactivateAutomaticLocation() {
        setText("", false);
        setFocusableInTouchMode(true);
    }

    private void showDrawables() {
        setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, clearDrawable, null);
    }
}
