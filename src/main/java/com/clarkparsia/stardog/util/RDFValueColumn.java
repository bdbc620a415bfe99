/*
 * Formats RDF values as text for table cells. A literal is written either as its bare label, as a
 * bare abbreviated number or boolean, or in quoted form with an optional language tag and
 * datatype. A URI is written in angle brackets, shortened through a prefix mapping, or left in
 * full. Any other value is printed with toString. Three boolean flags and the optional mapping,
 * set before formatting, choose among these forms.
 */
package com.clarkparsia.stardog.util;

import com.brsanthu.dataexporter.model.CellDetails;
import com.brsanthu.dataexporter.model.Column;
import com.clarkparsia.common.util.PrefixMapping;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>
 * A column exporter which formats RDF terms
 * </p>
 */
public class RDFValueColumn extends Column {

	/**
	 * When true, URIs are wrapped in angle brackets and the prefix mapping is not consulted.
	 */
	private boolean encloseURIs = false;
	/**
	 * When true, valid integer, decimal and double labels, and lower-case boolean labels, are
	 * written bare, with no quotes or datatype.
	 */
	private boolean abbreviateTypedLiterals = true;
	/**
	 * When false, formatLiteral returns only the label and skips every other literal rule.
	 */
	private boolean quoteLiterals = true;

	/**
	 * Left null, URIs are written in full unless encloseURIs is set.
	 */
	private PrefixMapping prefixMapping = null;

	public RDFValueColumn(String theColName) {
		super(theColName);
	}

	public void setPrefixMapping(PrefixMapping thePfxMapping) {
		this.prefixMapping = thePfxMapping;
	}

	public boolean isAbbreviateTypedLiterals() {
		return abbreviateTypedLiterals;
	}

	public void setAbbreviateTypedLiterals(boolean abbreviateTypedLiterals) {
		this.abbreviateTypedLiterals = abbreviateTypedLiterals;
	}

	public boolean isEncloseURIs() {
		return encloseURIs;
	}

	public void setEncloseURIs(boolean encloseURIs) {
		this.encloseURIs = encloseURIs;
	}

	public boolean isQuoteLiterals() {
		return quoteLiterals;
	}

	/**
	 * If true, quote literals depending on language and datatype.
	 *
	 * @param theQuoteLiterals whether or not literal should be quoted
	 */
	public void setQuoteLiterals(final boolean theQuoteLiterals) {
		this.quoteLiterals = theQuoteLiterals;
	}

	@Override
	public int getMaxRowHeight(CellDetails opts) {
		String aString = format(opts.getCellValue());

		// Height is the formatted length divided by the column width, rounded up. For example, 25
		// characters in a width of 10 gives 3 rows.
		return (int)Math.ceil((float)aString.length()/getWidth());
	}


	@Override
	public String format(final CellDetails theDetails) {
		return format(theDetails.getCellValue());
	}

	/**
	 * Literals are checked first, then URIs. For a URI, enclosing wins over the prefix mapping.
	 * Any other value, and a URI with neither option set, falls back to toString.
	 */
	protected String format(final Object theValue) {
        if (theValue instanceof Literal) {
            return formatLiteral((Literal) theValue);
        }
        else if (theValue instanceof org.openrdf.model.URI) {
			if (encloseURIs) {
				return "<" + theValue + ">";
			}
			else if (prefixMapping != null) {
                return prefixMapping.qname(theValue.toString(), false);
            }
		}
		return theValue.toString();
	}


    protected String formatLiteral(Literal literal) {
        String label = literal.getLabel();
        String language;
        URI datatype;

        if (!quoteLiterals) {
        	return label;
        }

        language = literal.getLanguage();
        datatype = literal.getDatatype();

        // Each check below returns the bare label only when it validates for that datatype.
        // Otherwise control falls through to full quoting with the datatype appended.
        if(abbreviateTypedLiterals && datatype != null) {

            if (datatype.equals(XMLSchema.INTEGER)) {
                try {
                    // The parse only validates the label. A label such as 12a throws here and is
                    // then quoted, for example "12a"^^<...integer>.
                    new java.math.BigInteger(label);

                    return label;
                }
                catch(NumberFormatException nfe) {
                    ; //Probably not a good practice to throw away this exception, but it's for validation...
                }
            }
            if (datatype.equals(XMLSchema.DECIMAL)) {
                // A decimal is bare only with a point and no exponent. So 1.5 stays bare, while 15
                // or 1.5e0 is quoted with its datatype.
                if(label.indexOf('.') >= 0 && label.indexOf('e') == -1 && label.indexOf('E') == -1) {

                    try {
                        new BigDecimal(label);

                        return label;
                    }
                    catch(NumberFormatException nfe) {
                        ; //Probably not a good practice to throw away this exception, but it's for validation...
                    }
                }
            }
            if (datatype.equals(XMLSchema.DOUBLE)) {
                // A double is bare only when it has an exponent. So 1.0E3 stays bare, while 1000.0
                // is quoted with its datatype.
                if(label.indexOf('e') >= 0 || label.indexOf('E') >= 0) {
                    try {
                        Double.parseDouble(label);

                        return label;
                    }
                    catch(NumberFormatException nfe) {
                        ; //Probably not a good practice to throw away this exception, but it's for validation...
                    }                    
                }
            }
            if (datatype.equals(XMLSchema.BOOLEAN)) {
            	// Only lower-case boolean labels are written bare, so "TRUE" is quoted.
            	if (label.equals("true") || label.equals("false")) {
            		return label;
            	}
            }
        }

        StringBuffer buffer = new StringBuffer();
        String delimiter = "\"";
        boolean escapeControlCharacters = true;

        //Turns out Turtle doesn't allow for control characters unless the literal is delimited by three quotes
        if(label.indexOf("\n") != -1 || label.indexOf("\r") != -1 || label.indexOf("\f") != -1) {
            // Triple quotes let newline, carriage return and form feed stay raw, so escaping of
            // those characters is switched off.
            delimiter = "\"\"\"";
            escapeControlCharacters = false;
        }
        buffer.append(delimiter);

        string(buffer, label, escapeControlCharacters);

        buffer.append(delimiter);

        // The language tag follows the closing quote, and an empty tag is skipped. For example,
        // label hi with language en gives "hi"@en.
        if (language != null && language.length() > 0) {
            buffer.append("@");
            buffer.append(language);
        }

        // The datatype is appended in angle brackets after ^^ even when a language tag was written
        // as well.
        if (datatype != null) {
            buffer.append("^^");
            buffer.append("<" + datatype + ">");
        }

        return buffer.toString();
    }

    /**
     * Appends val to the buffer. Backslashes and double quotes are always preceded by a backslash.
     * Newline, carriage return and form feed become \n, \r and \f only when the flag is set. Every
     * other character is copied unchanged.
     */
    protected static void string(StringBuffer buffer, String val, final boolean theEscapeControlCharacters) {
        for(int i = 0; i < val.length(); i++) {
            char ch = val.charAt(i);

            if((ch == '\\') || (ch == '\"')) {
                buffer.append('\\');
                buffer.append(ch);
            } else if(theEscapeControlCharacters && ((ch == '\n') || (ch == '\r') || (ch == '\f'))) {
                if(ch == '\n') {
                    buffer.append("\\n");
                }
                if(ch == '\t') {
                    buffer.append("\\t");
                }
                if(ch == '\r') {
                    buffer.append("\\r");
                }
                if(ch == '\f') {
                    buffer.append("\\f");
                }
            } 
            else {
                buffer.append(ch);
            }
        }
    }
}
