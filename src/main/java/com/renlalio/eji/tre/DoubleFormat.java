package com.renlalio.eji.tre;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * This class handles conversion to and from double precision floating point numbers to and from Strings. This
 * conforms with the 'officially' correct format for printing numbers in Java (i.e. normalised exponentials if
 * they are getting very large or very small), but will import anything that stores or organises it into a long or a
 * double.
 */
public class DoubleFormat extends NumberFormat
{
	protected final static String[] SPECIAL_CASE_STRINGS = {"NAN","NANQ","NANS","INF","-INF","INFINITY","-INFINITY"};
	
	protected final static Double[] SPECIAL_CASE_VALUES = { new Double(Double.NaN),
														    new Double(Double.NaN),
															new Double(Double.NaN),
															new Double(Double.POSITIVE_INFINITY),
															new Double(Double.NEGATIVE_INFINITY),
															new Double(Double.POSITIVE_INFINITY),
															new Double(Double.NEGATIVE_INFINITY)};
	
	/**
	 * Convenience method for creating the decimal format symbols
	 * @return US style symbols, with '.' as the decimal separator.
	 */
	protected final static DecimalFormatSymbols getFormatSymbols(){
		// A new one
		DecimalFormatSymbols d = new DecimalFormatSymbols(Locale.US);
		// DEFAULT VALUES
		d.setDecimalSeparator('.');
		d.setGroupingSeparator(',');
		d.setInfinity("Infinity");
		d.setMinusSign('-');
		d.setNaN("NaN");		
		return d;
	}
	
	/**
	 * Convenience method for creating a decimal format
	 * @return For importing, this should accept a standard format of decimals, and not alow grouping.
	 */
	protected final static DecimalFormat getStandardFormat(){
		// Use the default format so it works with numbers like 0.9234 and 845.45
		DecimalFormat d = new DecimalFormat();
		d.setDecimalFormatSymbols(DoubleFormat.getFormatSymbols());
		d.setDecimalSeparatorAlwaysShown(false);
		d.setGroupingUsed(false);
		d.setMaximumFractionDigits(340);
		d.setMaximumIntegerDigits(309);
		d.setMinimumFractionDigits(0);
		d.setMinimumIntegerDigits(0);
		d.setMultiplier(1);
		d.setParseIntegerOnly(false);
		return d;
	}
	
	/**
	 * Convenience method for creating an exponential decimal format
	 * @return For importing, this should accept a standard format of decimals, and not alow grouping.
	 */
	protected final static DecimalFormat getExponentialFormat(){
		DecimalFormat d = new DecimalFormat("0.#E0");
		d.setDecimalFormatSymbols(DoubleFormat.getFormatSymbols());
		d.setDecimalSeparatorAlwaysShown(true);
		d.setGroupingUsed(false);
		d.setMaximumFractionDigits(340);
		d.setMaximumIntegerDigits(1);
		d.setMinimumFractionDigits(1);
		d.setMinimumIntegerDigits(1);
		d.setMultiplier(1);
		d.setParseIntegerOnly(false);
		return d;
	}
	
	/**
	 * Flip the symbols so we can use the wrong type of format (commas for periods etc.)
	 * But not exchange the exponentials!
	 */
	protected final void flipSymbols(DecimalFormat aFormat){
		DecimalFormatSymbols d = aFormat.getDecimalFormatSymbols();
		// Get the existing ones
		char sep = d.getDecimalSeparator();
		if (sep == '.')
			d.setDecimalSeparator(',');
		else
			d.setDecimalSeparator('.');
		aFormat.setDecimalFormatSymbols(d);
	}
	
	protected DecimalFormat standardFormat;
	protected DecimalFormat exponentialFormat;
	
	
	public DoubleFormat() {
		super();
		this.standardFormat = DoubleFormat.getStandardFormat();
		this.exponentialFormat = DoubleFormat.getExponentialFormat();
	}
	
	/**
	 * We don't support integers anymore
	 * @see java.text.NumberFormat#setParseIntegerOnly(boolean)
	 */
	public void setParseIntegerOnly(boolean parseIntegerOnly) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * We don't support full integers anymore (i.e. just the parts before the dot)
	 * @see java.text.NumberFormat#setMinimumIntegerDigits(int)
	 */
	public void setMinimumIntegerDigits(int newValue) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * We don't support full integers anymore (i.e. just the parts before the dot)
	 * @see java.text.NumberFormat#setMaximumIntegerDigits(int)
	 */
	public void setMaximumIntegerDigits(int newValue) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Changing the number of fraction digits is not supported
	 * @see java.text.NumberFormat#setMinimumFractionDigits(int)
	 */
	public void setMinimumFractionDigits(int newValue) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Changing the number of fraction digits is not supported
	 * @see java.text.NumberFormat#setMaximumFractionDigits(int)
	 */
	public void setMaximumFractionDigits(int newValue) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * We don't support grouping any more
	 * @see java.text.NumberFormat#setGroupingUsed(boolean)
	 */
	public void setGroupingUsed(boolean newValue) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Doubles are always parsed to be a decimal format, so this should always be false
	 * @see java.text.NumberFormat#isParseIntegerOnly()
	 */
	public boolean isParseIntegerOnly() {
		return false;
	}
	
	/**
	 * Doubles are always parsed to be a decimal format, so this should always be false
	 * @see java.text.NumberFormat#isGroupingUsed()
	 */
	public boolean isGroupingUsed() {
		return false;
	}
	

	/**
	 * Return the maximum integer digits supported in the decimal format.
	 * (Only for the standard format, it should be bigger than this for the exponential format)
	 * @see java.text.NumberFormat#getMaximumIntegerDigits()
	 */
	public int getMaximumIntegerDigits() {
		return standardFormat.getMaximumIntegerDigits();
	}
	

	/**
	 * Return the minimum integer digits supported before the decimal point
	 * @see java.text.NumberFormat#getMinimumIntegerDigits()
	 */
	public int getMinimumIntegerDigits() {
		return standardFormat.getMinimumIntegerDigits();
	}
	

	/**
	 * Return the maximum fraction digits supported in the standard decimal format.
	 * @see java.text.NumberFormat#getMaximumFractionDigits()
	 */
	public int getMaximumFractionDigits() {
		return standardFormat.getMaximumFractionDigits();
	}
	

	/**
	 * Return the minimum fraction digits supported in the standard decimal format.
	 * @see java.text.NumberFormat#getMinimumFractionDigits()
	 */
	public int getMinimumFractionDigits() {
		return standardFormat.getMinimumFractionDigits();
	}
	
	/**
	 * Override the integer format. Numbers with a magnitude above 10000000 use the exponential format,
	 * the rest use the standard format.
	 * @see java.text.NumberFormat#format(long, java.lang.StringBuffer, java.text.FieldPosition)
	 */
	public StringBuffer format(
		long number,
		StringBuffer toAppendTo,
		FieldPosition pos) {
		if (Math.abs(number) > 10000000)
			return exponentialFormat.format(number, toAppendTo, pos);
		else
			return standardFormat.format(number, toAppendTo, pos);
	}
	
	/**
	 * Override the decimal form
	 * @see java.text.NumberFormat#format(double, java.lang.StringBuffer, java.text.FieldPosition)
	 */
	public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
		if ((number == 0)
			|| (Double.isInfinite(number))
			|| (Double.isNaN(number)))
			return standardFormat.format(number,toAppendTo,pos);
		double temp = Math.abs(number);
		if ((temp > 10000000) || (temp < 0.001))
			return exponentialFormat.format(number,toAppendTo,pos);
		else
			return standardFormat.format(number,toAppendTo,pos);
	}

	/**
	 * This takes in a string as a decimal place format double or Integer, or can have an exponents 
	 * @see java.text.NumberFormat#parse(java.lang.String)
	 */
	public Number parse(String source) throws ParseException {
		return super.parse(source);
	}
	
	/**
	 * This takes in a string as a decimal place format double or Integer, or can have an exponents 
	 * @see java.text.NumberFormat#parse(java.lang.String, java.text.ParsePosition)
	 */
	public Number parse(String source,ParsePosition parsePosition) {
		int originalPosition = parsePosition.getIndex();
		// Remember the formatter used to parse
		DecimalFormat usedFormat = standardFormat;
		boolean parsedAsExponential = false;
		// Does it get parsed as an exponential number. Upper case first
		if (source.indexOf('E',parsePosition.getIndex()) > 0){
			usedFormat = exponentialFormat;
			parsedAsExponential = true;
		} else if (source.indexOf('e',parsePosition.getIndex()) > 0){
			usedFormat = exponentialFormat;
			source = source.replace('e','E');
			parsedAsExponential = true;
		}
		/*
		 * the exponential number has a plus in it, and it hasn't been quoted.
		 */
		if (parsedAsExponential && source.indexOf('+',parsePosition.getIndex()) > 0)
			source = source.replace('+','0');
				
		
		Number result = usedFormat.parse(source,parsePosition);
		// Look for a double number the wrong way round
		if (source.length() != parsePosition.getIndex()){
			parsePosition.setIndex(originalPosition);
			flipSymbols(usedFormat);
			result = usedFormat.parse(source, parsePosition);
			flipSymbols(usedFormat);
			// Try special case strings nan,+infinity etc
			if (source.length() != parsePosition.getIndex()){
				source = source.toUpperCase();
				for (int i=0; i<SPECIAL_CASE_STRINGS.length; i++){
					if (source.compareTo(SPECIAL_CASE_STRINGS[i]) == 0){
						parsePosition.setIndex(source.length());
						parsePosition.setErrorIndex(-1);
						result = SPECIAL_CASE_VALUES[i];
						break;
					}
				}
			}
		}
		return result;
	}
}
