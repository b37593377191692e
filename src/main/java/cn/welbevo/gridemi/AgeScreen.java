/*
 * Shows a birth-date dialog with year, month and day fields and turns the entry into an age group
 * without keeping it. validDate checks the digit format and the calendar, then requires the date
 * to be within the last 120 years and not after today. group parses the fields only after that
 * check passes and returns null for bad input. show builds the dialog and hands the result to the
 * callback: an age group on a valid continue, or null when the user declines or cancels.
 */
package cn.welbevo.gridemi;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.function.Consumer;

/** Birth-date prompt that sorts the user into an age group without storing the date. */
final class AgeScreen {
    enum AgeGroup { UNDER_18, ADULT }

    /**
     * Callers must pass non-null strings, because matches on null throws a NullPointerException
     * that is not caught. The regexes reject signs and spaces before parsing, and LocalDate.of
     * throws DateTimeException for month 13 or February 30, which becomes false.
     */
    static boolean validDate(String yearText, String monthText, String dayText, LocalDate today) {
        try {
            if (!yearText.matches("[0-9]{4}") || !monthText.matches("[0-9]{1,2}")
                    || !dayText.matches("[0-9]{1,2}")) return false;
            LocalDate value = LocalDate.of(Integer.parseInt(yearText),
                    Integer.parseInt(monthText), Integer.parseInt(dayText));
            // Both ends are inclusive: a birth date of today passes, tomorrow fails, and exactly
            // 120 years ago still passes.
            return !value.isAfter(today) && !value.isBefore(today.minusYears(120));
        } catch (DateTimeException | NumberFormatException e) {
            return false;
        }
    }

    static AgeGroup group(String yearText, String monthText, String dayText, LocalDate today) {
        if (!validDate(yearText, monthText, dayText, today)) return null;
        LocalDate value = LocalDate.of(Integer.parseInt(yearText),
                Integer.parseInt(monthText), Integer.parseInt(dayText));
        // On the 18th birthday plusYears(18) equals today, which is not after it, so the result is
        // ADULT. For a February 29 birth, LocalDate moves the date to February 28 in non-leap
        // years.
        return value.plusYears(18).isAfter(today) ? AgeGroup.UNDER_18 : AgeGroup.ADULT;
    }

    static void show(MainActivity activity, Consumer<AgeGroup> completed) {
        LinearLayout content = activity.col();
        content.setPadding(activity.dp(24), activity.dp(8), activity.dp(24), 0);
        content.addView(activity.text("请输入出生日期。日期不会保存或发送。", 16));
        LinearLayout row = activity.row();
        EditText year = field(activity, "年");
        EditText month = field(activity, "月");
        EditText day = field(activity, "日");
        // The weights 2:1:1 give the four-digit year half the row and month and day a quarter
        // each.
        row.addView(year, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2f));
        row.addView(month, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(day, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        content.addView(row);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(activity.tr("出生日期"))
                .setView(content)
                .setPositiveButton(activity.tr("继续"), null)
                .setNegativeButton(activity.tr("暂不展示"), (d, w) -> completed.accept(null))
                .setOnCancelListener(d -> completed.accept(null))
                .create();
        // The positive button is rewired so an invalid date keeps the dialog open.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // The date is read when the button is clicked, in the device's default time zone.
            AgeGroup value = group(year.getText().toString(), month.getText().toString(),
                    day.getText().toString(), LocalDate.now());
            if (value == null) {
                // The error always appears on the year field, whichever part is wrong.
                year.setError(activity.tr("请输入有效的出生日期。"));
                return;
            }
            dialog.dismiss();
            completed.accept(value);
        }));
        dialog.show();
    }

    private static EditText field(MainActivity activity, String hint) {
        EditText edit = new EditText(activity);
        edit.setHint(activity.tr(hint));
        edit.setSingleLine(true);
        edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        edit.setContentDescription(activity.tr(hint));
        // Turning off saved state and autofill keeps the typed digits out of restored instance
        // state and autofill suggestions.
        edit.setSaveEnabled(false);
        edit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        return edit;
    }
}
