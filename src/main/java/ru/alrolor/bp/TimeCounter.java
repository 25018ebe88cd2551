package ru.alrolor.bp;

import java.util.Calendar;

import ru.alrolor.bp.data.Part;
import ru.alrolor.bp.data.Payment;

/** Работа с датами в числовом формате (ггггММдд, месяц с нуля). */
public class TimeCounter {
	/** Максимальная граница даты */
	public static final int maxDate = 30000001;

	
	/**
	 * Today's date in the int format yyyyMMdd, where the month is zero-based.
	 */
	public static int nowInt() {
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(System.currentTimeMillis());
		resetCalendarToDayStart(now);
		return calendarToInt(now);
	}
	
	/**Возвращает дату в интовом формате */
	public static int dateInt(int year, int monthOfYear, int dayOfMonth) {
		// The month is used as passed, with no +1. For example, dateInt(2024, 0, 5) gives 20240005
		// for January 5th. The year must have four digits for the substring parsers below.
		String m = String.valueOf(monthOfYear);
		String d = String.valueOf(dayOfMonth);
		if (monthOfYear < 10) m = "0" + m;
		if (dayOfMonth < 10) d = "0" + d;
		String date = String.valueOf(year)+ m + d;
		return Integer.parseInt(date);
	}
	
	/** Возвращает новый формат даты получая старый формат даты и число */
	public static int intDateToDay(int date , int day) {
		String d = String.valueOf(day);
		if (day < 10) d = "0" + d;
		// Keeps the first six digits, yyyyMM, and replaces the day. For example,
		// intDateToDay(20240115, 3) gives 20240103.
		String s = String.valueOf(date).subSequence(0, 6) + d;
		return Integer.parseInt(s);
	}
	
	/** конвертируем в формат дат в числовом варианте */
	public static int calendarToInt(Calendar calendar) {
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DATE);
		
		return dateInt(calendar.get(Calendar.YEAR), month, day);
	}
	
	/** конвертируем дату из числового формата в календарный */
	public static Calendar intToCalendar(Calendar calendar, int date) {
		String dateValue = String.valueOf(date);
		// Expects an eight-digit value. The parsed month goes straight to Calendar.set, which
		// relies on it being zero-based.
		calendar.set(Integer.parseInt(dateValue.substring(0, 4)),
				Integer.parseInt(dateValue.substring(4, 6)),
				Integer.parseInt(dateValue.substring(6, 8)));
		
		resetCalendarToDayStart(calendar);
		return calendar;
	}
	
	/** сбрасываем время в календаре на начало суток */
	public static void resetCalendarToDayStart(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		// clear() on MINUTE and SECOND works only together with setting HOUR_OF_DAY to 0. Two
		// calendars set to the same date then compare equal in milliseconds.
		calendar.clear(Calendar.MINUTE);
		calendar.clear(Calendar.SECOND);
		calendar.clear(Calendar.MILLISECOND);
	}
	
	
	/** получаем год из даты */
	public static int dateYear(int date) {
		return Integer.parseInt(String.valueOf(date).substring(0, 4), 10);
	}
	
	/** получаем месяц года из даты */
	public static int dateMonth(int date) {
		return Integer.parseInt(String.valueOf(date).substring(4, 6), 10);
	}
	
	/** получаем день месяца из даты */
	public static int dateDay(int date) {
		return Integer.parseInt(String.valueOf(date).substring(6, 8), 10);
	}
	
	/**Проверяем платеж на дату на точное его наличие */
	public static double checkPaymentOnDate(Payment payment, int date, int weekday, int maxDaysInMonth) {
		return checkPaymentOnDate(payment, date, weekday, maxDaysInMonth, true);
	}

	/** Проверка платежа на определенную дату с вычислением величины платежа на основе его периодичности
	 * @param checkParts - признак использования в расчете дополнительно заданных перечней частичной оплаты */
	public static double checkPaymentOnDate(Payment payment, int date, int weekday, int maxDaysInMonth, boolean checkParts) {
		int period = payment.period;

		if (period != 0) {
			if (period == 2) { // ежедневно
				if (payment.startdate <= date && payment.enddate >= date) {
					
					if (checkParts && payment.cachedParts != null) {
						for (Part part: payment.cachedParts) {
							if (part.date == date) return part.amount;
						}
					}
					
					return payment.amount;
				}
			} else if (period == 3) { // еженедельно
				if (payment.weekday == weekday && payment.startdate <= date && payment.enddate >= date) {
					

					if (checkParts && payment.cachedParts != null) {
						for (Part part: payment.cachedParts) {
							if (part.date == date) return part.amount;
						}
					}



					return payment.amount;
				}
				
			} else if (period == 4) { // ежемесячно
				if (payment.startdate <= date && payment.enddate >= date) {
					

					if (checkParts && payment.cachedParts != null) {
						for (Part part: payment.cachedParts) {
							if (part.date == date) return part.amount;
						}
					}


					// Monthly payments are due on the start date's day. If that day does not exist
					// this month, they are due on the last day instead. For example, a start on
					// the 31st pays on the 30th of a 30-day month.
					if (dateDay(payment.startdate)	== dateDay(date)) return payment.amount;

					// если день больше существующего в текущем месяце, то добавляем в конце месяца
					if (dateDay(date) == maxDaysInMonth && dateDay(payment.startdate) > maxDaysInMonth) {
						return payment.amount;
					}
				}
			}
			
			else if (period == 5) { // ежегодно
				if (payment.startdate <= date && payment.enddate >= date) {
					

					if (checkParts && payment.cachedParts != null) {
						for (Part part: payment.cachedParts) {
							if (part.date == date) return part.amount;
						}
					}
					
					
					// Compares the MMdd part. The month is zero-based, so "0129" is January 29th
					// in this format, not February.
					String dateday = String.valueOf(payment.startdate).substring(4, 8);
					String payDate = String.valueOf(date).substring(4, 8);
					if (dateday.equalsIgnoreCase(payDate)) return payment.amount;

					// пытаемся обработать високосный год
					if (maxDaysInMonth == 28 && (dateday.equalsIgnoreCase("0129") && payDate.equalsIgnoreCase("0128")))  return payment.amount;

				}
				
			}
			
			else if (period == 6) { // раз в две недели
				if (payment.weekday == weekday && payment.startdate <= date && payment.enddate >= date) {
					
					if (checkParts && payment.cachedParts != null) {
						for (Part part: payment.cachedParts) {
							if (part.date == date) return part.amount;
						}
					}
					
					// countDays is inclusive, so subtracting 1 gives the number of days elapsed. A
					// two-week payment starting on the 1st pays on day 15.
					if ( (countDays(payment.startdate, date) -1) % 14 == 0) return payment.amount;
				}
				
			}
			
			else if (period == 7) { // раз в четыре недели
				if (payment.weekday == weekday && payment.startdate <= date && payment.enddate >= date) {
					
					if (checkParts && payment.cachedParts != null) {
						for (Part part: payment.cachedParts) {
							if (part.date == date) return part.amount;
						}
					}
					
					if ( (countDays(payment.startdate, date) -1) % 28 == 0) return payment.amount;
				}
			}
			
			else if (period == 8) { // раз в два месяца
				if (payment.startdate <= date && payment.enddate >= date) {
					

					if (checkParts && payment.cachedParts != null) {
						for (Part part: payment.cachedParts) {
							if (part.date == date) return part.amount;
						}
					}
					
					
					int month = dateMonth(date);
					// Only months reached by stepping from the start month qualify, and then the
					// same last-day rule as monthly applies.
					if (isMonthInPeriod(payment.startdate, month, 2)) {
						if (dateDay(payment.startdate)	== dateDay(date)) return payment.amount;
						if (dateDay(date) == maxDaysInMonth && dateDay(payment.startdate) > maxDaysInMonth) return payment.amount;
					}
				}
			}
			
			else if (period == 9) { // раз в три месяца
				if (payment.startdate <= date && payment.enddate >= date) {
					

					if (checkParts && payment.cachedParts != null) {
						for (Part part: payment.cachedParts) {
							if (part.date == date) return part.amount;
						}
					}
					
					
					int month = dateMonth(date);
					if (isMonthInPeriod(payment.startdate, month, 3)) {
						if (dateDay(payment.startdate)	== dateDay(date)) return payment.amount;
						if (dateDay(date) == maxDaysInMonth &&	dateDay(payment.startdate) > maxDaysInMonth)	return payment.amount;
					}
				}
			}
			
			else if (period == 10) { // раз в полгода
				if (payment.startdate <= date && payment.enddate >= date) {
					
					if (checkParts && payment.cachedParts != null) {
						for (Part part: payment.cachedParts) {
							if (part.date == date) return part.amount;
						}
					}
					
					
					int month = dateMonth(date);
					if (isMonthInPeriod(payment.startdate, month, 6)) {
						if (dateDay(payment.startdate)	== dateDay(date)) return payment.amount;
						if (dateDay(date) == maxDaysInMonth && dateDay(payment.startdate) > maxDaysInMonth) return payment.amount;
					}
					
				}
			}
			
		}
		else { // единичный платеж
			// Period 0 is a one-off payment, due only on its start date.
			if (payment.startdate == date) {
				return payment.amount;
			}
		}
		
		return 0d;
	}
	
	
	/**	Проверка на возможность частичной оплаты */
	public static boolean isPartDateValid(Payment payment, Part part, Calendar calendar) {
		int date = part.date;
		int weekday;
		int maxDaysInMonth;

		calendar = intToCalendar(calendar, part.date);
		weekday = calendar.get(Calendar.DAY_OF_WEEK);
		maxDaysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		
		int period = payment.period;


		if (period != 0) {
			if (period == 2) { // ежедневно
					if (payment.startdate <= date && payment.enddate >= date) {
						return true;
					}
			} else if (period == 3) { // еженедельно
					if (payment.weekday == weekday && payment.startdate <= date && payment.enddate >= date) {
						return true;
					}
				}
				
			 else if (period == 4) { // ежемесячно
					if (payment.startdate <= date && payment.enddate >= date) {
						String dateday = String.valueOf(payment.startdate).substring(6, 8);
						if (dateday.equalsIgnoreCase(String.valueOf(date).substring(6, 8))) return true;

						// если день больше существующего в текущем месяце, то добавляем в конце месяца
						if (Integer.parseInt(String.valueOf(date).substring(6, 8)) == maxDaysInMonth &&
								Integer.parseInt(dateday) > maxDaysInMonth)	return true;
					}
				}
			
			 else if (period == 5) { // ежегодно
					if (payment.startdate <= date && payment.enddate >= date) {
						
						// Обработаем частный случай для високосного года
						
						String dateday = String.valueOf(payment.startdate).substring(4, 8);
						String payDate = String.valueOf(date).substring(4, 8);
						if (dateday.equalsIgnoreCase(payDate)) return true;
						if (maxDaysInMonth == 28 && (dateday.equalsIgnoreCase("0129") &&	payDate.equalsIgnoreCase("0128")))	return true;
						
					}
				}
				
			 else if (period == 6) { // раз в две недели
					if (payment.weekday == weekday && payment.startdate <= date && payment.enddate >= date) {
						if ( (countDays(payment.startdate, date) -1) % 14 == 0) return true;
					}
				}
			 else if (period == 7) { // раз в четыре недели
					if (payment.weekday == weekday && payment.startdate <= date && payment.enddate >= date) {
						if ( (countDays(payment.startdate, date) -1) % 28 == 0) return true;
					}
				}
			 else if (period == 8) { // раз в два месяца
					if (payment.startdate <= date && payment.enddate >= date) {
						int month = Integer.parseInt(String.valueOf(date).substring(4, 6));
						if (isMonthInPeriod(payment.startdate, month, 2)) {
							
							String dateday = String.valueOf(payment.startdate).substring(6, 8);
							if (dateday.equalsIgnoreCase(String.valueOf(date).substring(6, 8))) return true;
							if (Integer.parseInt(String.valueOf(date).substring(6, 8)) == maxDaysInMonth &&
									Integer.parseInt(dateday) > maxDaysInMonth)	return true;
						} else return false;
					}
				}
				
			 else if (period == 9) { // раз в три месяца
					if (payment.startdate <= date && payment.enddate >= date) {
						
						int month = Integer.parseInt(String.valueOf(date).substring(4, 6));
						if (isMonthInPeriod(payment.startdate, month, 3)) {
							String dateday = String.valueOf(payment.startdate).substring(6, 8);
							if (dateday.equalsIgnoreCase(String.valueOf(date).substring(6, 8))) return true;
							if (Integer.parseInt(String.valueOf(date).substring(6, 8)) == maxDaysInMonth &&
									Integer.parseInt(dateday) > maxDaysInMonth)	return true; 
						} else return false;
					}
				}
				
			 else if (period == 10) { // раз в полгода
					if (payment.startdate <= date && payment.enddate >= date) {
						
						int month = Integer.parseInt(String.valueOf(date).substring(4, 6));
						if (isMonthInPeriod(payment.startdate, month, 6)) {
							String dateday = String.valueOf(payment.startdate).substring(6, 8);
							if (dateday.equalsIgnoreCase(String.valueOf(date).substring(6, 8))) return true;
							if (Integer.parseInt(String.valueOf(date).substring(6, 8)) == maxDaysInMonth &&
									Integer.parseInt(dateday) > maxDaysInMonth) return true;
						} else return false;
					}
				}
			}
			else { // единичный платеж
				if (payment.startdate == date) {
					return true;
				}
			}

		return false;
	}
	
	/** Проверяет попадает ли месяц в период раз в 2, 3 или 6 месяцев */
	private static boolean isMonthInPeriod(int startdate,  int month, int period) {
		// Steps forward from the start for one year and compares the zero-based month. The start
		// month itself counts only when a step wraps back to it. month must come in the same
		// zero-based form as the stored dates.
		Calendar calendar = Calendar.getInstance();
		calendar = intToCalendar(calendar, startdate);

		if (period == 1) {
			return true;
		}
		
		if (period == 2) {
			for (int i = 0; i < 6; i++) {
				calendar.add(Calendar.MONTH, 2);
				if (calendar.get(Calendar.MONTH) == month) {
					return true;
				}
			}
		}
		else if (period == 3) {
			for (int i = 0; i < 4; i++) {
				calendar.add(Calendar.MONTH, 3);
				if (calendar.get(Calendar.MONTH) == month) {
					return true;
				}
			}
		}
		else if (period == 6) {
			for (int i = 0; i < 2; i++) {
				calendar.add(Calendar.MONTH, 6);
				if (calendar.get(Calendar.MONTH) == month) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/** Рассчитываем количество дней между двумя датами */
	public static long countDays(int date1, int date2) {
		if (date1 > date2) return 0;
		long result = 0;
		Calendar from = Calendar.getInstance();
		Calendar to = Calendar.getInstance();
		
		from = intToCalendar(from, date1);
		to = intToCalendar(to, date2);

		// Inclusive count: the same date gives 1. Rounding absorbs the one-hour daylight-saving
		// shifts. Gives 0 when date1 is after date2.
		result = Math.round( ((double) to.getTimeInMillis() - (double) from.getTimeInMillis()) /	 86400000.0) + 1;
		return result;
	}

	/** Рассчитываем количество месяцев между двумя датами */
	public static long countMonths(int date1, int date2) {
		if (date1 > date2) return 0;
		int result = 0;
		Calendar from = Calendar.getInstance();
		Calendar to = Calendar.getInstance();
		from = intToCalendar(from, date1);
		to = intToCalendar(to, date2);

		// Resets to the start each time and adds result months, so day clamping does not pile up.
		// Jan 31 + 2 months lands on Mar 31 rather than Mar 28. The count includes the starting
		// month.
		while (from.getTimeInMillis() <= to.getTimeInMillis()) {
			from = intToCalendar(from, date1);
			result++;
			from.add(Calendar.MONTH, result);
		}
		return result;
	}

	/** Рассчитываем количество лет между двумя датами */
	public static long countYears(int date1, int date2) {
		if (date1 > date2) return 0;
		int result = 0;
		Calendar from = Calendar.getInstance();
		Calendar to = Calendar.getInstance();
		from = intToCalendar(from, date1);
		to = intToCalendar(to, date2);
		
		while (from.getTimeInMillis() <= to.getTimeInMillis()) {
			// Counts years in the inclusive range, so the same date gives 1.
			from.add(Calendar.YEAR, 1);
			result++;
		}
		return result;
	}

	/**	Рассчитываем количество дней недели (компонент даты) между двумя интовыми датами */
	public static long countWeekday(int date1, int date2, int weekday) {
		if (date1 > date2) return 0;
		long result = 0;
		long allDays = 0;

		Calendar from = Calendar.getInstance();
		Calendar to = Calendar.getInstance();
		
		from = intToCalendar(from, date1);
		to = intToCalendar(to, date2);
	
		// вычисляем начальные дни интервала
		int fromDay = from.get(Calendar.DAY_OF_WEEK);
		int toDay = to.get(Calendar.DAY_OF_WEEK);
	
		// уменьшаем интервал до полных недель для того чтобы исключить елементы интервала с дата которых по элементам пересекает ее до целых 7 дней со стартовой датой
		int shift = toDay - fromDay;
		if (shift < 0) shift+=7;
		// Moves the end back to the weekday of the start, so the span is whole weeks, and shift is
		// the number of leftover days.
		to.add(Calendar.DATE, -shift);
	
		allDays = Math.round( ((double) to.getTimeInMillis() - (double) from.getTimeInMillis()) /	 86400000.0) + 1;
	
		// вычисляем целое количество недель
		int weeks = (int) Math.floor(allDays / 7);
		result = weeks;
	
		// проверяем вхождение искомого дня в частичную неделю
		int curDay = fromDay;
		// Checks shift+1 days from fromDay, wrapping 7 back to 1. This adds the occurrence in the
		// first day of the span plus the trimmed tail.
		for (int i = fromDay; i < fromDay+shift+1; i++) {
			if (curDay == weekday) {
				result++;
				break;
			}
			curDay++;
			if (curDay > 7) curDay = 1;
		}
		
		return result;
	}

	/** Разница в месяцах между датами без учета дней: end - start */
	public static int monthsDiffIgnoringDate(Calendar end, Calendar start) {
		return (end.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12
				+ (end.get(Calendar.MONTH) - start.get(Calendar.MONTH));
	}

	/** возвращаем дату, отстоящую на переодичность от переданной */
	public static int addPeriod(int date, int period, int current) {
		Calendar intermediate = Calendar.getInstance();
		intToCalendar(intermediate, date);
		
		switch (period) {
		  /** каждый день */
		  case 2:
			  intermediate.add(Calendar.DATE, current);
			  break;
		  /** каждую неделю */
		  case 3:
			  intermediate.add(Calendar.DATE, current * 7);
			  break;
		  /** каждый месяц */
		  case 4:
			  intermediate.add(Calendar.MONTH, current);
			  break;
		  /** каждый год */
		  case 5:
			  intermediate.add(Calendar.YEAR, current);
			  break;
		  /** раз в две недели */
		  case 6:
			  intermediate.add(Calendar.DATE, current * 14);
			  
			  break;
		  /** раз в четыре недели */
		  case 7:
			  intermediate.add(Calendar.DATE, current * 28);
			  
			  break;
		  /** раз в два месяца */
		  case 8:
			  intermediate.add(Calendar.MONTH, current * 2);
			  break;
		  /** раз в три месяца */
		  case 9:
			  intermediate.add(Calendar.MONTH, current * 3);
			  
			  break;
		  /** раз в пол года */
		  case 10:
			  intermediate.add(Calendar.MONTH, current * 6);
			  
		    break;
		  default:
		} // end switch
		
		date = calendarToInt(intermediate);
		return date;

	}

}
