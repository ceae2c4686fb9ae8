/*
 * Holds one saved search definition as plain strings and lists, converting between stored text
 * forms and typed values. Start and end are kept as Unix-second strings, and the Date and long
 * getters return null or 0 when they are empty or unparsable. Include and exclude rules travel as
 * "code=value" entries joined by ";". The set*Rules methods parse them, and the encode methods
 * rebuild them after stripping ";" and "=" from each value. The list getters return the live
 * lists, so a caller's changes show up here.
 */
package app.search;

import androidx.annotation.NonNull;

import app.autotimer.FilterRule;
import app.autotimer.SearchCriteria;
import app.database.EpgDatabaseHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class SearchQuery extends SearchCriteria
{
	public String title3 = "";
	public String name3 = "";
	public boolean enabledFlag = true;

	public boolean flagSet = false;
	public int count2 = 0;
	public String endTime = "";
	public String channelRef = "";
	public String endTimestamp = "";
	public String startTimestamp = "";
	public String extraValue = "";
	/**
	 * Raw lists: serviceRefs and channelList hold strings, and includeFilters and excludeFilters
	 * hold FilterRule objects, as the casts in the join and encode methods assume.
	 */
	public final ArrayList serviceRefs = new ArrayList<>();
	public final ArrayList channelList = new ArrayList<>();
	public final ArrayList includeFilters = new ArrayList<>();
	public final ArrayList excludeFilters = new ArrayList<>();

	@Override
	public final boolean isEnabled2()
	{
		return enabledFlag;
	}

	@Override
	public final boolean hasStartDate()
	{
		return startTimestamp != null && startTimestamp.length() > 0;
	}

	/**
	 * Only the hour and minute are forced; seconds carry over from date and the milliseconds are
	 * cut by the division. For example, 14:30:15 on a day becomes 23:59:15 on that day, stored in
	 * seconds.
	 */
	@Override
	public final void setEndOfDay(Date date)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		this.endTimestamp = (cal.getTimeInMillis() / 1000) + "";
	}

	@Override
	public final void setSelectedFields(List<String> fields)
	{
		channelList.clear();
		channelList.addAll(fields);
	}

	/**
	 * Splits at ";" and then at the first "=" only. "t=News;x;c=a=b" yields rules (t, News) and
	 * (c, a=b), and "x" is dropped; null or empty input leaves the list empty.
	 */
	@Override
	public final void setIncludeRules(String rules)
	{
		includeFilters.clear();
		if (rules != null && rules.length() > 0)
		{
			String[] items = rules.split(";");
			for (String filterText : items)
			{
				if (filterText.contains("="))
				{
					FilterRule filterRule = new FilterRule();
					filterRule.setTypeFromCode(filterText.substring(0, filterText.indexOf("=")));
					filterRule.value = filterText.substring(filterText.indexOf("=") + 1);
					includeFilters.add(filterRule);
				}
			}
		}
	}

	@Override
	public final void setExcludeRules(String rules)
	{
		excludeFilters.clear();
		if (rules != null && rules.length() > 0)
		{
			String[] items = rules.split(";");
			for (String filterText : items)
			{
				if (filterText.contains("="))
				{
					FilterRule filterRule = new FilterRule();
					filterRule.setTypeFromCode(filterText.substring(0, filterText.indexOf("=")));
					filterRule.value = filterText.substring(filterText.indexOf("=") + 1);
					excludeFilters.add(filterRule);
				}
			}
		}
	}

	@Override
	public final void setColumns(List<String> fields)
	{
		serviceRefs.clear();
		serviceRefs.addAll(fields);
	}

	/**
	 * Unlike setColumns, non-empty input is appended to the current entries; null or empty input
	 * clears the list. String.split drops trailing empty pieces, so "a,b," adds two entries.
	 */
	public final void parseServiceRefs(String columns)
	{
		if (columns == null || columns.length() == 0)
		{
			serviceRefs.clear();
			return;
		}

		String[] serviceRefsArray = columns.split(",");
		Collections.addAll(serviceRefs, serviceRefsArray);
	}

	/**
	 * The stored value is in seconds and is scaled by 1000 to milliseconds; a non-numeric value
	 * yields null.
	 */
	@Override
	public final Date getStartDate()
	{
		if (startTimestamp != null && startTimestamp.length() > 0)
		{
			try
			{
				return new Date(Long.parseLong(startTimestamp) * 1000L);
			}
			catch (Exception e)
			{
			}
		}

		return null;
	}

	/**
	 * Returns the start as whole seconds, or 0 when the start is absent or unparsable.
	 */
	@Override
	public final long getStartTime()
	{
		if (getStartDate() != null)
		{
			return getStartDate().getTime() / 1000;
		}
		else
		{
			return 0;
		}
	}

	@Override
	public final Date getEndDate()
	{
		if (endTimestamp != null && endTimestamp.length() > 0)
		{
			try
			{
				return new Date(Long.parseLong(endTimestamp) * 1000L);
			}
			catch (Exception e)
			{
			}
		}

		return null;
	}

	@Override
	public final long getEndTime()
	{
		if (getEndDate() != null)
		{
			return getEndDate().getTime() / 1000;
		}
		else
		{

			return 0;
		}
	}

	@Override
	public final List<String> getSelectedFields()
	{
		return channelList;
	}

	/**
	 * Joins with commas and no trailing separator, so ["a","b"] gives "a,b" and an empty list
	 * gives "".
	 */
	@Override
	public final String getSelectedFieldsString()
	{
		StringBuilder result = new StringBuilder();

		int counter = 0;
		for (String field : (ArrayList<String>) channelList)
		{
			if (counter > 0)
				result.append(",");
			result.append(field);
			counter++;
		}

		return result.toString();
	}

	@Override
	public final List<FilterRule> getIncludeRules()
	{
		return includeFilters;
	}

	/**
	 * Each value loses its ";" and "=" before escaping, so rule code t with value "a;b=c" is
	 * written as "t=abc" and still splits back into one rule.
	 */
	@Override
	public final String encodeIncludeRules()
	{
		StringBuilder result = new StringBuilder();

		int counter = 0;
		for (FilterRule filterRule : (ArrayList<FilterRule>) includeFilters)
		{
			if (counter > 0)
				result.append(";");
			result.append(filterRule.getTypeCode());
			result.append("=");
			String value = filterRule.getValue();
			value = value.replace(";", "");
			value = value.replace("=", "");

			result.append(EpgDatabaseHelper.escapeSqlString(value));

			counter++;
		}

		return result.toString();
	}

	/**
	 * Three rules give "3 " plus rulePlural, one gives "1 " plus ruleSingle, and none gives
	 * totalEvents unchanged.
	 */
	@Override
	public final String describeIncludeRules(String ruleSingle, String rulePlural, String totalEvents)
	{
		String result;
		if (this.includeFilters.size() == 1)
		{
			result = this.includeFilters.size() + " " + ruleSingle;
		}
		else if (this.includeFilters.size() > 1)
		{
			result = this.includeFilters.size() + " " + rulePlural;
		}
		else
		{
			result = totalEvents;
		}
		return result;
	}

	@Override
	public final List<FilterRule> getExcludeRules()
	{
		return excludeFilters;
	}

	@Override
	public final String encodeExcludeRules()
	{
		StringBuilder result = new StringBuilder();

		int counter = 0;
		for (FilterRule filterRule : (ArrayList<FilterRule>) excludeFilters)
		{
			if (counter > 0)
				result.append(";");
			result.append(filterRule.getTypeCode());
			result.append("=");
			String value = filterRule.getValue();
			value = value.replace(";", "");
			value = value.replace("=", "");

			result.append(EpgDatabaseHelper.escapeSqlString(value));

			counter++;
		}

		return result.toString();
	}

	@Override
	public final String describeExcludeRules(String ruleSingle, String rulePlural, String totalEvents)
	{
		String result;
		if (this.excludeFilters.size() == 1)
		{
			result = this.excludeFilters.size() + " " + ruleSingle;
		}
		else if (this.excludeFilters.size() > 1)
		{
			result = this.excludeFilters.size() + " " + rulePlural;
		}
		else
		{
			result = totalEvents;
		}
		return result;
	}

	@Override
	public final List<String> getColumns()
	{
		return serviceRefs;
	}

	/**
	 * Each reference goes through sanitizeBouquetName before joining, unlike
	 * getSelectedFieldsString.
	 */
	@Override
	public final String getColumnsString()
	{
		StringBuilder result = new StringBuilder();

		int counter = 0;
		for (String field : (ArrayList<String>) serviceRefs)
		{
			if (counter > 0)
				result.append(",");
			result.append(EpgDatabaseHelper.sanitizeBouquetName(field));
			counter++;
		}

		return result.toString();
	}

	@Override
	public final String getTitle()
	{
		return title3;
	}

	@Override
	public final String getSortBy()
	{
		return name3;
	}

	@Override
	public final String getSubject()
	{
		return channelRef;
	}

	@Override
	public final boolean hasTag()
	{
		return endTime != null && endTime.length() > 0;
	}

	@Override
	public final String getTag()
	{
		return endTime;
	}

	/**
	 * Stores whole seconds with milliseconds truncated; a null date throws NullPointerException.
	 */
	@Override
	public final void setStartDate(Date startDate)
	{
		this.startTimestamp = startDate.getTime() / 1000 + "";
	}

	@Override
	public final String getEnabledFlag()
	{
		if (enabledFlag)
			return "1";
		else
			return "0";
	}

	@Override
	public final void setNotes(String notes)
	{
		this.extraValue = notes;
	}

	/**
	 * True only for "yes" or "1"; any other value, including null, disables the query.
	 */
	@Override
	public final void setEnabled(String enabled)
	{
		this.enabledFlag = !(!"yes".equals(enabled) && !"1".equals(enabled));
	}

	@Override
	public final String getStartDateRaw()
	{
		return startTimestamp;
	}

	@Override
	public final void setStartDateRaw(String startDate)
	{
		this.startTimestamp = startDate;
	}

	@Override
	public final void setTitle(String title)
	{
		this.title3 = title;
	}

	@Override
	public final void setSubject(String subject)
	{
		this.channelRef = subject;
	}

	@Override
	public final String getNotes()
	{
		return extraValue;
	}

	@Override
	public final void setSortBy(String sortBy)
	{
		this.name3 = sortBy;
	}

	@Override
	public final String getEndDateRaw()
	{
		return endTimestamp;
	}

	@Override
	public final void setEndDateRaw(String endDate)
	{
		this.endTimestamp = endDate;
	}

	@Override
	public final void setTag(String tag)
	{
		this.endTime = tag;
	}

	@Override
	@NonNull
	public final Object clone() throws CloneNotSupportedException 
	{
		return super.clone();
	}
	
	public SearchQuery() 
	{
	}

	/**
	 * Scalars are copied and the four lists get their own contents. The FilterRule objects
	 * themselves are shared with the source query, so changing one rule affects both queries.
	 */
	public SearchQuery(SearchQuery query)
	{
		this.title3 = query.title3;
		this.name3 = query.name3;
		this.enabledFlag = query.enabledFlag;

		this.flagSet = query.flagSet;
		this.count2 = query.count2;
		this.endTime = query.endTime;
		this.channelRef = query.channelRef;
		this.endTimestamp = query.endTimestamp;
		this.startTimestamp = query.startTimestamp;
		this.extraValue = query.extraValue;
		serviceRefs.addAll(query.serviceRefs);
		channelList.addAll(query.channelList);
		includeFilters.addAll(query.includeFilters);
		excludeFilters.addAll(query.excludeFilters);
	}
}
