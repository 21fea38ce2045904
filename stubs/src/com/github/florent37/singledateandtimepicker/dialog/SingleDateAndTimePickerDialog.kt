// Stand-in for the SingleDateAndTimePicker library's dialog: a date picker and a time picker in one dialog,
// kept within the min/max range; OK hands the picked Date to the listener.
package com.github.florent37.singledateandtimepicker.dialog

import android.content.Context
import android.content.DialogInterface
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import java.util.Calendar
import java.util.Date

class SingleDateAndTimePickerDialog {

    fun interface Listener {
        fun onDateSelected(date: Date)
    }

    class Builder(private val context: Context) {
        private var title: String? = null
        private var displayAmPm = true
        private var max: Date? = null
        private var min: Date? = null
        private var defaultDate = Date()
        private var mainColor: Int? = null
        private var listener: Listener? = null

        fun title(title: String?) = apply { this.title = title }
        fun displayAmPm(displayAmPm: Boolean) = apply { this.displayAmPm = displayAmPm }
        fun maxDateRange(date: Date?) = apply { max = date }
        fun minDateRange(date: Date?) = apply { min = date }
        fun defaultDate(date: Date) = apply { defaultDate = date }
        fun mainColor(color: Int) = apply { mainColor = color }
        fun listener(listener: Listener) = apply { this.listener = listener }

        fun display() {
            val cal = Calendar.getInstance().apply { time = defaultDate }
            // The library shows its own scrolling wheel pickers, but this stub uses the platform's
            // DatePicker and TimePicker inside an AlertDialog.
            val datePicker = DatePicker(context).apply {
                min?.let { minDate = it.time }
                max?.let { maxDate = it.time }
                updateDate(cal[Calendar.YEAR], cal[Calendar.MONTH], cal[Calendar.DAY_OF_MONTH])
            }
            val timePicker = TimePicker(context).apply {
                setIs24HourView(!displayAmPm)
                hour = cal[Calendar.HOUR_OF_DAY]
                minute = cal[Calendar.MINUTE]
            }
            val content = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(datePicker)
                addView(timePicker)
            }
            val dialog = AlertDialog.Builder(context)
                .setTitle(title)
                .setView(ScrollView(context).apply { addView(content) })
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    cal.set(datePicker.year, datePicker.month, datePicker.dayOfMonth, timePicker.hour, timePicker.minute, 0)
                    var picked = cal.time
                    min?.let { if (picked.before(it)) picked = it }
                    max?.let { if (picked.after(it)) picked = it }
                    listener?.onDateSelected(picked)
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
            mainColor?.let { dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(it) }
        }
    }
}
