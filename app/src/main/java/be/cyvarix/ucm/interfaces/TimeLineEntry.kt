package be.cyvarix.ucm.interfaces

import android.content.Context
import android.text.format.DateUtils

import be.cyvarix.ucm.R
import be.cyvarix.ucm.extensions.appContext
import be.cyvarix.ucm.models.Advantage
import be.cyvarix.ucm.models.Article
import be.cyvarix.ucm.models.ProgressData
import be.cyvarix.ucm.models.PromotionalContent

import java.text.DateFormat
import java.util.Date

/**
 * Interface depicting a timeline entry
 */

interface TimeLineEntry {
	var id: Long
	var distanceType: String?
	var title: String?
	var teaser: String?
	var content: String?
	val listitemImageResource: Int
	var displayedDate: String?

	/**
	 * Returns any content.
	 *
	 * @return any content.
	 */
	fun displayContent(context: Context): String? {
		return content
	}

	/**
	 * A null date yields an empty string. A date falling today shows only the short time inside
	 * the "today" format; any other day shows the full date, " - ", then the short time.
	 */
	fun displayDate(date: Date?): String {
		if (date == null) {
			return ""
		}

		// Resources come from appContext, not from a Context parameter, so callers need not pass
		// one.
		if (DateUtils.isToday(date.time)) {
			return appContext.getString(R.string.timeline_entry_today_date_format,
					DateFormat.getTimeInstance(DateFormat.SHORT).format(date))
		}

		return DateFormat.getDateInstance(DateFormat.FULL).format(date) + " - " + DateFormat.getTimeInstance(DateFormat.SHORT).format(date)
	}

	/**
	 * Returns a specialised title for the entry

	 * @param context The context to use to fetch the necessary data
	 * *
	 * @return a specialised title for the entry
	 */
	fun displayDetailsScreenTitle(context: Context): String {
		// Types not listed here get an empty title. PromotionalContent uses the articles title
		// only when contentType is exactly "articles".
		return when (this) {
			is Article -> context.getString(R.string.main_tab_articles)
			is ProgressData -> context.getString(R.string.app_application_name)
			is Advantage -> context.getString(R.string.services_section_my_advantages)
			is PromotionalContent -> if (contentType == "articles") {
				context.getString(R.string.main_tab_articles)
			} else {
				context.getString(R.string.app_application_name)
			}
			else -> ""
		}

	}

	/**
	 * Without a start day the result is always empty, even if an end day is given. A null end day
	 * shows the start alone.
	 */
	fun displayRangeDays(startDay: Date?, endDay: Date?): String {
		if (startDay != null) {
			val displayedStartDate: String
			if (DateUtils.isToday(startDay.time)) {
				displayedStartDate = appContext.getString(R.string.app_today)
			} else {
				displayedStartDate = DateFormat.getDateInstance(DateFormat.SHORT).format(startDay)
			}

			if (endDay != null) {
				// A range ending today is shown as today only
				if (DateUtils.isToday(endDay.time)) {
					return appContext.getString(R.string.app_today)
				}

				val displayedEndDate = DateFormat.getDateInstance(DateFormat.SHORT).format(endDay)

				return appContext.getString(R.string.app_dates_range_format, displayedStartDate, displayedEndDate)

			} else {
				return displayedStartDate
			}
		}

		return ""
	}

	/**
	 * When both dates fall today, only the times are shown. Otherwise the end always carries its
	 * date, and the start drops its date only if it is today. With a single date, displayDate
	 * formats it.
	 */
	fun displayRangeDates(startDate: Date?, endDate: Date?): String {
		if (startDate != null && endDate != null) {

			if (DateUtils.isToday(startDate.time) && DateUtils.isToday(endDate.time)) {
				val formattedStartDate = DateFormat.getTimeInstance(DateFormat.SHORT).format(startDate)
				val formattedEndDate = DateFormat.getTimeInstance(DateFormat.SHORT).format(endDate)
				return appContext.getString(R.string.app_dates_range_format,
						formattedStartDate,
						formattedEndDate
				)
			} else {
				val formattedStartDate = if (DateUtils.isToday(startDate.time))
					DateFormat.getTimeInstance(DateFormat.SHORT).format(startDate)
				else
					DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(startDate)

				val formattedEndDate = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(endDate)
				return appContext.getString(R.string.app_dates_range_format,
						formattedStartDate,
						formattedEndDate
				)
			}

		} else if (startDate != null) {
			return displayDate(startDate)

		} else if (endDate != null) {
			return displayDate(endDate)
		}

		return ""
	}

	/**
	 * Returns the teaser

	 * @param context The context to use to fetch the necessary data
	 * *
	 * @return Returns the teaser
	 */
	fun displayTeaser(context: Context): String? {
		return teaser
	}

	/**
	 * Returns the full title

	 * @param context The context to use to fetch the necessary data
	 * *
	 * @return Returns the full title
	 */
	fun displayTitle(context: Context): String? {
		return title
	}

	/**
	 * Returns if the timeline should display date or not.
	 *
	 * @return a boolean if the timeline should display date or not
	 */
	fun shouldDisplayDateInTimeline(): Boolean {
		// Defaults to true, so entries show a date unless an implementation overrides this.
		return true
	}

}
