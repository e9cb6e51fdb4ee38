/*
 * Shows one list entry with a switch and optional up and down arrows, and reports each tap to an
 * OnItemChangedListener together with the id and location stored by setData. A tap on an arrow
 * calls onUp or onDown, and a tap anywhere else on the row flips the switch and calls
 * onChangeState. setData should run before any tap, since it stores the id and location, numbers
 * the label and decides which arrows are shown. The requestFocus methods let the caller move focus
 * and accessibility focus onto one of the arrows.
 */
package ir.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ir.bellaFen;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.TextCheckCell;
import org.telegram.ui.Components.LayoutHelper;

public class MovableCheckCell extends FrameLayout implements View.OnClickListener {
	private ImageView up;
	private ImageView down;
	private TextCheckCell textCheckCell;
	private int id;
	private int location;
	private OnItemChangedListener onItemChangedListener;

	public MovableCheckCell (Context context, OnItemChangedListener onItemChangedListener) {
		super(context);
		this.onItemChangedListener = onItemChangedListener;
		textCheckCell = new TextCheckCell(context);
		// The check cell fills the frame except for a 70-dp margin on the arrow side. That side is
		// the right in left-to-right layouts and the left in right-to-left ones.
		addView(textCheckCell, LayoutHelper.createFrame(-1, -1, (LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP, LocaleController.isRTL ? 70 : 0, 0, LocaleController.isRTL ? 0 : 70, 0));

		up = new ImageView(context);
		up.setAdjustViewBounds(true);
		up.setImageResource(R.drawable.collapse_up);
		up.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_switchTrackChecked), PorterDuff.Mode.MULTIPLY));
		// In left-to-right layouts up sits 49 dp (35 + 14) from the right edge and down sits 14 dp
		// from it. The two 35-dp arrows therefore touch, with up farther from the edge, and
		// right-to-left layouts mirror this.
		addView(up, LayoutHelper.createFrame(35, -1, (LocaleController.isRTL ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL, (LocaleController.isRTL ? 35 : 0) + 14, 0, (LocaleController.isRTL ? 0 : 35) + 14, 0));

		down = new ImageView(context);
		down.setAdjustViewBounds(true);
		down.setImageResource(R.drawable.ic_arrow_drop_down);
		down.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_switchTrackChecked), PorterDuff.Mode.MULTIPLY));
		addView(down, LayoutHelper.createFrame(35, -1, (LocaleController.isRTL ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL, 14, 0, 14, 0));

		setOnClickListener(this);
		// onClick tells the arrows apart from the row by these tags, because all three share one
		// listener.
		up.setTag("upTag");
		up.setOnClickListener(this);
		down.setTag("downTag");
		down.setOnClickListener(this);
	}

	@Override
	public void onClick (View view) {
		// Tags are compared instead of view references. The row itself has no tag, so a tap on it
		// falls through to the toggle branch.
		if (view.getTag() != null && view.getTag().equals(up.getTag())) {
			if (onItemChangedListener != null) {
				onItemChangedListener.onUp(id, location);
			}
		} else if (view.getTag() != null && view.getTag().equals(down.getTag())) {
			if (onItemChangedListener != null) {
				onItemChangedListener.onDown(id, location);
			}
		} else {
			// The switch flips before the listener runs, so onChangeState receives the new state,
			// not the old one.
			setChecked(!textCheckCell.isChecked());
			if (onItemChangedListener != null) {
				onItemChangedListener.onChangeState(id, location, textCheckCell.isChecked());
			}
		}
	}

	public void requestFocusButton (boolean isUp) {
		// The request is posted to run 100 ms later on the view's thread instead of during this
		// call.
		postDelayed(() -> {
			if (isUp) {
				requestFocusUp();
			} else {
				requestFocusDown();
			}
		}, 100);
	}

	public void requestFocusUp () {
		// If up is not visible, as on the first row, focus goes to down instead. Down receives the
		// events even when it is hidden too.
		if (up.getVisibility() == VISIBLE) {
			up.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
			up.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
			up.requestFocus();
		} else {
			down.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
			down.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
			down.requestFocus();
		}
	}

	public void requestFocusDown () {
		// This mirrors requestFocusUp: on the last row down is gone, so focus moves to up.
		if (down.getVisibility() == VISIBLE) {
			down.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
			down.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
			down.requestFocus();
		} else {
			up.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
			up.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
			up.requestFocus();
		}
	}

	public void setData (int id, int location, boolean isLastItem, String text, boolean checked) {
		this.id = id;
		this.location = location;
		// location is zero-based but shown one-based. For example, location 2 with text "Media"
		// shows "3: Media".
		textCheckCell.setTextAndCheck((location + 1) + ": " + text, checked, !isLastItem);
		boolean moveState = bellaFen.getOption(bellaFen.upDownButton);
		if (moveState) {
			// The first row hides up and the last row hides down. A single row that is both
			// location 0 and last shows neither arrow.
			up.setVisibility(location == 0 ? GONE : VISIBLE);
			down.setVisibility(isLastItem ? GONE : VISIBLE);
			bellaFen.setDescription(up, LocaleController.getString("Up", R.string.Up), new CharSequence[]{textCheckCell.getText()});
			bellaFen.setDescription(down, LocaleController.getString("Down", R.string.Down), new CharSequence[]{textCheckCell.getText()});
		} else {
			up.setVisibility(GONE);
			down.setVisibility(GONE);
		}
		// The row's description is built after the text is set, so it uses the numbered label and
		// the current checked state.
		bellaFen.setDescription(this, textCheckCell.isChecked(), new CharSequence[]{textCheckCell.getText()});
	}

	public void setChecked (boolean isChecked) {
		textCheckCell.setChecked(isChecked);
		// The description is rebuilt on each toggle so the spoken state matches the switch.
		bellaFen.setDescription(this, textCheckCell.isChecked(), new CharSequence[]{textCheckCell.getText()});
	}

	public interface OnItemChangedListener {
		void onUp (int id, int location);

		void onDown (int id, int location);

		void onChangeState (int id, int location, boolean isChecked);
	}
}
