/*
 * Holds a job's recurrence as separate persisted fields: frequency, interval, count, and lists of
 * seconds, minutes, hours, weekdays, days of month, days of year, week numbers, months and set
 * positions. buildRule() turns these fields into a lib-recur RecurrenceRule. An instance is filled
 * either through the Builder, whose build() copies its values into a fresh instance and calls
 * buildRule(), or from stored data, in which case getRule() stays null until validate() or
 * buildRule() runs. Each successful build rewrites ruleString with the rule's text form, so the
 * stored string follows the fields.
 */
package net.sysaza.composer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.sysaza.composer.exceptions.NwJobComposerException;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.dmfs.rfc5545.Weekday;
import org.dmfs.rfc5545.recur.Freq;
import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.dmfs.rfc5545.recur.RecurrenceRule;

@SuppressWarnings("CanBeFinal")
@NwDataEnabled
public class JobCompositionRecurrenceRule {

	/**
	 * Must name a Freq constant exactly, such as "DAILY" or "MINUTELY", because buildRule() looks
	 * it up with Freq.valueOf; validate() rejects null or empty before that lookup.
	 */
	@NwDataField(
			key = "JobCompositionRecurrenceRuleFrequencyType",
			type = NwDataFieldType.TEXT,
			required = true
	)
	private String frequencyType;

	/**
	 * Applied only when non-null; validate() demands at least 5 when the frequency is "MINUTELY".
	 */
	@NwDataField(
			key = "JobCompositionRecurrenceRuleFrequencyInterval",
			type = NwDataFieldType.NUMBER,
			required = true
	)
	private Integer frequencyInterval;

	@NwDataField(
			key = "CalendarEventDefinitionRRSTBySeconds",
			type = NwDataFieldType.MULTISELECT_TEXT,
			nullable = true,
			mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION
	)
	private List<Integer> secondsOfMinute;

	@NwDataField(
			key = "CalendarEventDefinitionRRSTByMinutes",
			type = NwDataFieldType.MULTISELECT_TEXT,
			nullable = true,
			mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION
	)
	private List<Integer> minutesOfHour;

	@NwDataField(
			key = "CalendarEventDefinitionRRSTByHours",
			type = NwDataFieldType.MULTISELECT_TEXT,
			nullable = true,
			mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION
	)
	private List<Integer> hoursOfDay;

	/**
	 * Looked up with Weekday.valueOf, so it must match a constant name such as "MO"; null or empty
	 * leaves the week start unset.
	 */
	@NwDataField(
			key = "CalendarEventDefinitionRRSTWeekStartDay",
			type = NwDataFieldType.TEXT,
			nullable = true
	)
	private String weekStartDay;

	/**
	 * buildRule() parses each entry separately with WeekdayNum.valueOf and passes the results as
	 * the BYDAY part in list order.
	 */
	@NwDataField(
			key = "JobCompositionRecurrenceRuleOnDaysOfWeek",
			type = NwDataFieldType.MULTISELECT_TEXT,
			nullable = true
	)
	private List<String> daysOfWeek;

	@NwDataField(
			key = "JobCompositionRecurrenceRuleOnDaysOfMonth",
			type = NwDataFieldType.MULTISELECT_TEXT,
			nullable = true,
			mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION
	)
	private List<Integer> daysOfMonth;

	@NwDataField(
			key = "CalendarEventDefinitionRRSTBySetPosition",
			type = NwDataFieldType.MULTISELECT_TEXT,
			nullable = true,
			mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION
	)
	private List<Integer> bySetPos;

	@NwDataField(
			key = "CalendarEventDefinitionRRSTByYearDays",
			type = NwDataFieldType.MULTISELECT_TEXT,
			nullable = true,
			mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION
	)
	private List<Integer> daysOfYear;

	/**
	 * When null, no COUNT part is set on the rule.
	 */
	@NwDataField(
			key = "CalendarEventDefinitionRRSTCount",
			type = NwDataFieldType.NUMBER
	)
	private Integer count;

	/**
	 * Held 1-based; buildRule() shifts only the copy it hands to the library, so this list keeps
	 * its own values.
	 */
	@NwDataField(
			key = "CalendarEventDefinitionRRSTByMonthNumbers",
			nullable = true,
			mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION
	)
	List<Integer> monthsOfYear;

	@NwDataField(
			key = "CalendarEventDefinitionRRSTByWeekNumbers",
			nullable = true,
			mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION
	)
	List<Integer> weeksOfYear;

	/**
	 * Every successful buildRule() replaces this with the rule's text; after a failed build it
	 * keeps whatever it held, such as a string given to setBuiltRule().
	 */
	@NwDataField(
			key = "JobCompositionRecurrenceRuleBuiltRule",
			type = NwDataFieldType.TEXT,
			nullable = true
	)
	private String ruleString;

	/**
	 * This stays null until buildRule() succeeds, for example on an instance filled from stored
	 * data rather than through the Builder, and is null again after a build that fails.
	 */
	private RecurrenceRule rule;

	/**
	 * Collects values on a scratch instance; nothing is checked until build() runs buildRule().
	 */
	public static class Builder {
		private final JobCompositionRecurrenceRule object;

		public Builder(@NonNull final String type) {
			Objects.requireNonNull( type, "Recurrence Rule frequency type must not be null." );
			this.object = new JobCompositionRecurrenceRule();
			this.object.frequencyType = type;
		}

		/**
		 * Unlike the constructor, this makes no runtime null check; a null interval just leaves
		 * INTERVAL unset in buildRule().
		 */
		public Builder setInterval( @NonNull final Integer interval ) {
			this.object.frequencyInterval = interval;
			return this;
		}

		public Builder setCount( final Integer count ) {
			this.object.count = count;
			return this;
		}

		/**
		 * Each list setter copies its argument, so later changes to the caller's list don't reach
		 * the rule; a null list makes the ArrayList copy throw NullPointerException.
		 */
		public Builder setSecondsOfMinute( final List<Integer> secondsOfMinute ) {
			this.object.secondsOfMinute = new ArrayList<>( secondsOfMinute );
			return this;
		}

		public Builder setMinutesOfHour( final List<Integer> minutesOfHour ) {
			this.object.minutesOfHour = new ArrayList<>( minutesOfHour );
			return this;
		}

		public Builder setHoursOfDay( final List<Integer> hoursOfDay ) {
			this.object.hoursOfDay = new ArrayList<>( hoursOfDay );
			return this;
		}

		public Builder setDaysOfWeek( final List<String> weekdays ) {
			this.object.daysOfWeek = new ArrayList<>( weekdays );
			return this;
		}

		public Builder setWeekStartDay( final String weekStartDay ) {
			this.object.weekStartDay = weekStartDay;
			return this;
		}

		public Builder setDaysOfMonth( final List<Integer> daysOfMonth ) {
			this.object.daysOfMonth = new ArrayList<>( daysOfMonth );
			return this;
		}

		public Builder setMonthsOfYear( final List<Integer> monthsOfYear ) {
			this.object.monthsOfYear = new ArrayList<>( monthsOfYear );
			return this;
		}

		public Builder setWeeksOfYear( final List<Integer> weeksOfYear ) {
			this.object.weeksOfYear = new ArrayList<>( weeksOfYear );
			return this;
		}

		public Builder setDaysOfYear( final List<Integer> daysOfYear ) {
			this.object.daysOfYear = new ArrayList<>( daysOfYear );
			return this;
		}

		public Builder setByPositions( final List<Integer> setPositions ) {
			this.object.bySetPos = new ArrayList<>( setPositions );
			return this;
		}

		/**
		 * This string matters only when the build fails, because a successful buildRule() replaces
		 * it with one generated from the fields.
		 */
		public Builder setBuiltRule( final String ruleStr ) {
			this.object.ruleString = ruleStr;
			return this;
		}

		/**
		 * Copies through the getters, which copy each list again, so the returned rule shares no
		 * list with the builder and the builder can keep being used. The result is returned even
		 * when buildRule() fails; a null getRule() shows that case.
		 */
		public JobCompositionRecurrenceRule build() {
			final JobCompositionRecurrenceRule rRule = new JobCompositionRecurrenceRule();
			rRule.frequencyType = this.object.getFrequencyType();
			rRule.frequencyInterval = this.object.getFrequencyInterval();
			rRule.secondsOfMinute = this.object.getSecondsOfMinute();
			rRule.minutesOfHour = this.object.getMinutesOfHour();
			rRule.hoursOfDay = this.object.getHoursOfDay();
			rRule.weekStartDay = this.object.getWeekStartDay();
			rRule.daysOfWeek = this.object.getDaysOfWeek();
			rRule.daysOfMonth = this.object.getDaysOfMonth();
			rRule.daysOfYear = this.object.getDaysOfYear();
			rRule.weeksOfYear = this.object.getWeeksOfYear();
			rRule.monthsOfYear = this.object.getMonthsOfYear();
			rRule.bySetPos = this.object.getBySetPos();
			rRule.count = this.object.getCount();
			rRule.ruleString = this.object.getRuleString();
			rRule.buildRule();
			return rRule;
		}
	}

	/**
	 * Starts a new RecurrenceRule on each call, so repeated calls don't pile parts up, and skips
	 * null or empty lists so no empty BY part is added. Freq.valueOf and Weekday.valueOf are plain
	 * enum lookups, so an unknown name throws IllegalArgumentException out of this method instead
	 * of returning null.
	 */
	public RecurrenceRule buildRule() {
		try {
			this.rule = new RecurrenceRule( Freq.valueOf( this.frequencyType ) );
			if ( this.frequencyInterval != null ) this.rule.setInterval( this.frequencyInterval );
			if ( this.count != null ) this.rule.setCount( this.count );
			if ( this.secondsOfMinute != null && !this.secondsOfMinute.isEmpty() )
				this.rule.setByPart( RecurrenceRule.Part.BYSECOND, this.secondsOfMinute );
			if ( this.minutesOfHour != null && !this.minutesOfHour.isEmpty() )
				this.rule.setByPart( RecurrenceRule.Part.BYMINUTE, this.minutesOfHour );
			if ( this.hoursOfDay != null && !this.hoursOfDay.isEmpty() )
				this.rule.setByPart( RecurrenceRule.Part.BYHOUR, this.hoursOfDay );
			if ( StringUtils.isNotEmpty( this.weekStartDay ) )
				this.rule.setWeekStart( Weekday.valueOf( this.weekStartDay ) );
			if ( this.daysOfWeek != null && !this.daysOfWeek.isEmpty() ) {
				List<RecurrenceRule.WeekdayNum> byDayPart = new ArrayList<>();
				for ( String dayOfWeek : this.daysOfWeek ) {
					byDayPart.add( RecurrenceRule.WeekdayNum.valueOf( dayOfWeek ) );
				}
				this.rule.setByDayPart( byDayPart );
			}
			if ( this.weeksOfYear != null && !this.weeksOfYear.isEmpty() )
				this.rule.setByPart( RecurrenceRule.Part.BYWEEKNO, this.weeksOfYear );
			if ( this.daysOfYear != null && !this.daysOfYear.isEmpty() )
				this.rule.setByPart( RecurrenceRule.Part.BYYEARDAY, this.daysOfYear );
			if ( this.daysOfMonth != null && !this.daysOfMonth.isEmpty() )
				this.rule.setByPart( RecurrenceRule.Part.BYMONTHDAY, this.daysOfMonth );
			// For example, stored months [1, 12] reach BYMONTH as [0, 11].
			if ( this.monthsOfYear != null && !this.monthsOfYear.isEmpty() )
				this.rule.setByPart( RecurrenceRule.Part.BYMONTH, this.monthsOfYear.stream().map( month -> month - 1 ).toList() ); // lib-recur counts months from 0
			if ( this.bySetPos != null && !this.bySetPos.isEmpty() )
				this.rule.setByPart( RecurrenceRule.Part.BYSETPOS, this.bySetPos );
			// Done last, so ruleString changes only after every part has been accepted.
			this.ruleString = this.rule.toString();
		} catch ( InvalidRecurrenceRuleException e ) {
			NwServerLogger.error( () -> "Invalid Recurrence Rule found, failed to build Recurrence Rule." );
			// Discards the partly configured rule, so that getRule() and the null return both show
			// that no valid rule exists.
			this.rule = null;
			return null;
		}
		return this.rule;
	}

	public RecurrenceRule getRule() {
		return this.rule;
	}

	public String getFrequencyType() {
		return this.frequencyType;
	}

	public Integer getFrequencyInterval() {
		return this.frequencyInterval;
	}

	public List<Integer> getSecondsOfMinute() {
		// Each list getter returns a fresh copy, or null when the field is unset, so callers can't
		// change this instance's lists through the result.
		return this.secondsOfMinute == null ? null : new ArrayList<>( this.secondsOfMinute );
	}

	public List<Integer> getMinutesOfHour() {
		return this.minutesOfHour == null ? null : new ArrayList<>( this.minutesOfHour );
	}

	public List<Integer> getHoursOfDay() {
		return this.hoursOfDay == null ? null : new ArrayList<>( this.hoursOfDay );
	}

	public String getWeekStartDay() {
		return this.weekStartDay;
	}

	public List<Integer> getBySetPos() {
		return this.bySetPos == null ? null : new ArrayList<>( this.bySetPos );
	}

	public List<String> getDaysOfWeek() {
		return this.daysOfWeek == null ? null : new ArrayList<>( this.daysOfWeek );
	}

	public List<Integer> getDaysOfMonth() {
		return this.daysOfMonth == null ? null : new ArrayList<>( this.daysOfMonth );
	}

	public List<Integer> getDaysOfYear() {
		return this.daysOfYear == null ? null : new ArrayList<>( this.daysOfYear );
	}

	public List<Integer> getWeeksOfYear() {
		return this.weeksOfYear == null ? null : new ArrayList<>( this.weeksOfYear );
	}

	public List<Integer> getMonthsOfYear() {
		return this.monthsOfYear == null ? null : new ArrayList<>( this.monthsOfYear );
	}

	public Integer getCount() {
		return this.count;
	}

	public String getRuleString() {
		return this.ruleString;
	}

	/**
	 * Runs its checks in order: first a missing frequency, so Freq.valueOf never sees null or
	 * empty input, then the MINUTELY floor, then a full buildRule(). A successful check therefore
	 * also refreshes rule and ruleString.
	 */
	public void validate() throws NwJobComposerException {
		if ( StringUtils.isEmpty( this.frequencyType ) )
			throw new NwJobComposerException( NwJobComposerException.ErrorCode.VALIDATION__RR_NO_FREQUENCY_TYPE_SPECIFIED );
		// For example, MINUTELY with interval 3 or with no interval fails, while interval 5 goes
		// on to the build; other frequencies have no floor here.
		if ( this.frequencyType.equals( "MINUTELY" ) && ( this.frequencyInterval == null || this.frequencyInterval < 5 ) )
			throw new NwJobComposerException( NwJobComposerException.ErrorCode.VALIDATION__RR_FREQUENCY_INTERVAL_TOO_LOW );
		if ( buildRule() == null )
			throw new NwJobComposerException( NwJobComposerException.ErrorCode.VALIDATION__RR_INVALID_RULE );
	}
}
