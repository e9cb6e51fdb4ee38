/*
 * Builds a fixed-height list row with a title, a version label and a red delete icon side by side.
 * The constructor lays out the three children once. setData fills the row and may be called again
 * to rebind it, which replaces the texts, the spoken descriptions and the delete click handler.
 * Screen readers get the row's title and version from one combined description, and the delete
 * icon has its own.
 */
package ir.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.bellaFen;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

public class AssistantManagementCell extends LinearLayout {
	private final TextView titleView;
	private final TextView versionView;
	private final ImageView deleteButton;

	public AssistantManagementCell (Context context) {
		super(context);

		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// Only the start side is padded, so the title is inset by 21 dp while the delete button
		// reaches the end edge.
		setPaddingRelative(AndroidUtilities.dp(21), 0, 0, 0);

		titleView = new TextView(context);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		titleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
		titleView.setSingleLine(true);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		titleView.setGravity(Gravity.START | Gravity.CENTER);
		// Zero width with weight 1 gives the title whatever space remains after the version label
		// and the 50-dp delete button. A long title is therefore cut with an ellipsis instead of
		// pushing the other two off the row.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
		layoutParams.weight = 1;
		addView(titleView, layoutParams);

		versionView = new TextView(context);
		versionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		versionView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteValueText));
		versionView.setSingleLine(true);
		versionView.setGravity(Gravity.CENTER_VERTICAL);
		versionView.setPaddingRelative(AndroidUtilities.dp(8), 0, AndroidUtilities.dp(4), 0);
		addView(versionView, LayoutHelper.createLinear(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

		deleteButton = new ImageView(context);
		deleteButton.setScaleType(ImageView.ScaleType.CENTER);
		deleteButton.setImageResource(R.drawable.msg_delete);
		// The red is read from the theme once, when the row is created, and MULTIPLY tints the
		// icon's pixels with it.
		deleteButton.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_text_RedRegular), PorterDuff.Mode.MULTIPLY));
		deleteButton.setBackground(Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector)));
		addView(deleteButton, LayoutHelper.createLinear(50, LayoutParams.MATCH_PARENT));

		// The labels get one flag and the row and delete button the other. This pairs with
		// setData, where the row carries a description of title and version and the button carries
		// its own.
		bellaFen.setImportantForAccessibility(false, titleView, versionView);
		bellaFen.setImportantForAccessibility(true, this, deleteButton);
	}

	public void setData (String title, String version, String deleteDescription, Runnable onDelete) {
		titleView.setText(title);
		versionView.setText(version);

		// For example, title "Helper" and version "1.2" give the description "Helper, 1.2". A null
		// argument shows up as the text null.
		setContentDescription(title + ", " + version);
		deleteButton.setContentDescription(deleteDescription);

		// onDelete must not be null, because the lambda calls it on each click without a check.
		// Rebinding replaces the previous listener, so only the latest action runs.
		deleteButton.setOnClickListener(v -> onDelete.run());
	}

	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		// The width spec passes through unchanged, but the height is forced to exactly 50 dp
		// whatever the parent asks.
		super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(50), View.MeasureSpec.EXACTLY));
	}
}
