// Stand-in for the AwesomeDialog library's AwesomeInfoDialog (no registry here serves the library):
// only the members the app calls, shown as a plain android.app.AlertDialog.
package com.awesomedialog.blennersilva.awesomedialoglibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;
import android.widget.ImageView;

import com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces.Closure;

/**
 * The setters only store values and return this, so calls chain in any order until show() builds a
 * platform alert dialog from them. The icon is tinted before showing, while the window background,
 * the oval behind the icon and both buttons are painted after builder.show(), once those views
 * exist. A color resource of 0 is never looked up and paints color 0, which is transparent, so an
 * unset body color leaves the window background see-through. A button whose text is null is not
 * added, and a null closure only closes the dialog.
 */
public class AwesomeInfoDialog {

    private final Context context;
    private String title;
    private String message;
    private int circleColor;
    private int bodyColor;
    private int icon;
    private int iconColor;
    private boolean cancelable = true;
    private String positiveText;
    private int positiveBackground;
    private int positiveTextColor;
    private Closure positiveClick;
    private String negativeText;
    private int negativeBackground;
    private int negativeTextColor;
    private Closure negativeClick;

    public AwesomeInfoDialog(Context context) {
        this.context = context;
    }

    public AwesomeInfoDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public AwesomeInfoDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public AwesomeInfoDialog setColoredCircle(int color) {
        this.circleColor = color;
        return this;
    }

    public AwesomeInfoDialog setDialogBodyBackgroundColor(int color) {
        this.bodyColor = color;
        return this;
    }

    public AwesomeInfoDialog setDialogIconAndColor(int icon, int iconColor) {
        this.icon = icon;
        this.iconColor = iconColor;
        return this;
    }

    public AwesomeInfoDialog setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public AwesomeInfoDialog setPositiveButtonText(String text) {
        this.positiveText = text;
        return this;
    }

    public AwesomeInfoDialog setPositiveButtonbackgroundColor(int color) {
        this.positiveBackground = color;
        return this;
    }

    public AwesomeInfoDialog setPositiveButtonTextColor(int color) {
        this.positiveTextColor = color;
        return this;
    }

    public AwesomeInfoDialog setNegativeButtonText(String text) {
        this.negativeText = text;
        return this;
    }

    public AwesomeInfoDialog setNegativeButtonbackgroundColor(int color) {
        this.negativeBackground = color;
        return this;
    }

    public AwesomeInfoDialog setNegativeButtonTextColor(int color) {
        this.negativeTextColor = color;
        return this;
    }

    public AwesomeInfoDialog setPositiveButtonClick(Closure closure) {
        this.positiveClick = closure;
        return this;
    }

    public AwesomeInfoDialog setNegativeButtonClick(Closure closure) {
        this.negativeClick = closure;
        return this;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable);
        if (icon != 0) {
            Drawable drawable = context.getDrawable(icon).mutate();
            drawable.setTint(color(iconColor));
            builder.setIcon(drawable);
        }
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, listener(positiveClick));
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, listener(negativeClick));
        }
        AlertDialog dialog = builder.show();

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(color(bodyColor)));
        ImageView iconView = dialog.findViewById(android.R.id.icon);
        if (iconView != null && circleColor != 0) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(color(circleColor));
            iconView.setBackground(circle);
            iconView.setPadding(8, 8, 8, 8);
        }
        paint(dialog.getButton(DialogInterface.BUTTON_POSITIVE), positiveBackground, positiveTextColor);
        paint(dialog.getButton(DialogInterface.BUTTON_NEGATIVE), negativeBackground, negativeTextColor);
    }

    private int color(int resource) {
        return resource == 0 ? 0 : context.getColor(resource);
    }

    private void paint(Button button, int background, int textColor) {
        if (button != null) {
            button.setBackgroundColor(color(background));
            button.setTextColor(color(textColor));
        }
    }

    private static DialogInterface.OnClickListener listener(final Closure closure) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (closure != null) {
                    closure.exec();
                }
            }
        };
    }
}
