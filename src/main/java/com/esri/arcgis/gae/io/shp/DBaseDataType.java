package com.esri.arcgis.gae.io.shp;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.Date;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Utility class for description the DBF column types, mapping between Java types and DBF types, and for reading data from a DBF record.
 *
 */
public class DBaseDataType
{
	/** Kind of Java type, eg. String */
    public enum JavaType
    {
        BYTE, SHORT, INT, LONG, FLOAT, DOUBLE, STRING, TIMESTAMP, BOOLEAN
    }

    // DB3 field widths; write lengths add a position for the sign
    static final short BYTE_WRITE_LENGTH = 3 + 1;
    /**
     * A read length is one digit short of the type's widest value, so any field that narrow always
     * fits: 2 digits fit a byte, 4 a short, 9 an int and 18 a long. A field written with
     * BYTE_WRITE_LENGTH (4) therefore reads back as a short, and one written with INT_WRITE_LENGTH
     * (11) reads back as a long.
     */
    static final short BYTE_READ_LENGTH = 3 - 1;
    static final short SHORT_WRITE_LENGTH = 5 + 1;
    static final short SHORT_READ_LENGTH = 5 - 1;
    static final short INT_WRITE_LENGTH = 10 + 1;
    static final short INT_READ_LENGTH = 10 - 1;
    static final short LONG_WRITE_LENGTH = 19 + 1;
    static final short LONG_READ_LENGTH = 19 - 1;
    static final short FLOAT_LENGTH = 13;
    static final short DOUBLE_LENGTH = 20;

    static final char CHAR = 'C';
    static final char DATE = 'D';
    static final char NUMERIC = 'N';
    static final char FLOAT = 'F';
    static final char LOGICAL = 'L';
    
    private static DecimalFormat floatFormat = new DecimalFormat("0.##########");
    private static DecimalFormat floatExponentFormat = new DecimalFormat("0.#######E0");
    private static DecimalFormat doubleFormat = new DecimalFormat("0.###########");
    private static DecimalFormat doubleExponentFormat = new DecimalFormat("0.###########E0");
    /**
     * Dates are printed and parsed in UTC, so a Timestamp at midnight UTC round-trips to the same
     * yyyyMMdd.
     */
    private static DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyyMMdd").withZoneUTC();

    /** Returns a {@link DBaseFileHeader.FieldDescriptor} for the given field name and type. */
    static DBaseFileHeader.FieldDescriptor getFieldDescriptor(String name, JavaType type, int length)
    {
        final DBaseFileHeader.FieldDescriptor desc = new DBaseFileHeader.FieldDescriptor();
        desc.name = name;
        // length is used only for STRING. A negative length selects 254, which fits the one-byte
        // length in the field descriptor.
        switch (type)
        {
            case BYTE:
                desc.type = NUMERIC;
                desc.length = BYTE_WRITE_LENGTH;
                desc.decimalCount = 0;
                break;
            case SHORT:
                desc.type = NUMERIC;
                desc.length = SHORT_WRITE_LENGTH;
                desc.decimalCount = 0;
                break;
            case INT:
                desc.type = NUMERIC;
                desc.length = INT_WRITE_LENGTH;
                desc.decimalCount = 0;
                break;
            case LONG:
                desc.type = NUMERIC;
                desc.length = LONG_WRITE_LENGTH;
                desc.decimalCount = 0;
                break;
            case FLOAT:
                desc.type = FLOAT;
                desc.length = FLOAT_LENGTH;
                // decimalCount is 11 (13 - 2) for both FLOAT and DOUBLE fields.
                desc.decimalCount = FLOAT_LENGTH - 2;
                break;
            case DOUBLE:
                desc.type = FLOAT;
                desc.length = DOUBLE_LENGTH;
                desc.decimalCount = FLOAT_LENGTH - 2;
                break;
            case STRING:
                desc.type = CHAR;
                desc.length = (short) (length < 0 ? 254 : length);
                desc.decimalCount = 0;
                break;
            case TIMESTAMP:
                desc.type = DATE;
                desc.length = 8;
                desc.decimalCount = 0;
                break;
            case BOOLEAN:
                desc.type = LOGICAL;
                desc.length = 1;
                desc.decimalCount = 0;
                break;
        }
        return desc;
    }

    /** Returns the {@link JavaType} that corresponds to the given field length and type. */
    public static JavaType getJavaType(char type, short length, int decimalCount)
    {
        switch (type)
        {
            case LOGICAL:
                return JavaType.BOOLEAN;
            case NUMERIC:
                if (decimalCount == 0)
                {
                    if (length <= BYTE_READ_LENGTH)
                        return JavaType.BYTE;
                    if (length <= SHORT_READ_LENGTH)
                        return JavaType.SHORT;
                    if (length <= INT_READ_LENGTH)
                        return JavaType.INT;
                    return JavaType.LONG;
                }
                else
                {
                    // With decimals, lengths 1 to 8 map to FLOAT and longer ones to DOUBLE.
                    if ((length - 1) < 8)
                        return JavaType.FLOAT;
                    return JavaType.DOUBLE;
                }
            case FLOAT:
                if (length <= FLOAT_LENGTH)
                    return JavaType.FLOAT;
                return JavaType.DOUBLE;
            case CHAR:
                return JavaType.STRING;
            case DATE:
                return JavaType.TIMESTAMP;
            // Unknown type codes are treated as text.
            default:
                return JavaType.STRING;
        }
    }

    /** Reads a nul-terminated string from the {@link java.nio.ByteBuffer} instance and strips off leading/trailing spaces and any optional nul termination. */
    public static String readNullTerminatedString(final ByteBuffer bb, final int offset, final int length, Charset charset)
    {
        // Scans for the first nul inside the field; without one, the whole length is used. Indexes
        // go straight into the backing array, so the buffer must be array-backed and offset is
        // absolute, independent of the buffer's position.
        int adjustedLength = length;
        for (int i = offset; i < offset + length; i++)
        {
            if (bb.array()[i] == '\0')
            {
                adjustedLength = i - offset;
                break;
            }
        }
        return new String(bb.array(), offset, adjustedLength, charset).trim();
    }

    /** Reads a number as a Float or Double from the {@link java.nio.ByteBuffer} based on the length. */
    static Number readFloat(ByteBuffer bb, int offset, int length, int decimalCount)
    {
        // A blank field (all spaces) means no value and yields null. Non-numeric text throws
        // NumberFormatException.
        final String str = new String(bb.array(), offset, length).trim();
        if (str.isEmpty())
            return null;
        if (length <= FLOAT_LENGTH)
            return Float.parseFloat(str);
        return Double.parseDouble(str);
    }

    /** Reads a number as a Byte, Short, Integer, Long, Float or Double from the {@link java.nio.ByteBuffer} based on length and decimal precision. */
    static Number readNumeric(final ByteBuffer bb, final int offset, final int length, final int decimalCount)
    {
        final String str = new String(bb.array(), offset, length).trim();
        if (str.isEmpty())
            return null;
        // The integer type is picked by field width, using the same read lengths as getJavaType.
        // For example, width 11 parses as Long.
        if (decimalCount == 0)
        {
            if (length <= BYTE_READ_LENGTH)
                return Byte.parseByte(str);
            if (length <= SHORT_READ_LENGTH)
                return Short.parseShort(str);
            if (length <= INT_READ_LENGTH)
                return Integer.parseInt(str);
            return Long.parseLong(str);
        }
        else
        {
            // With decimals, the type is the one getJavaType gives the field: widths 1 to 8 parse as Float.
            if (getJavaType(NUMERIC, (short) length, decimalCount) == JavaType.FLOAT)
                return Float.parseFloat(str);
            return Double.parseDouble(str);
        }
    }
    
    /**
     * Reads exactly 8 bytes as yyyyMMdd in UTC. Blank or unparsable dates give null rather than an
     * error.
     */
    public static Date readDate(final ByteBuffer bb, final int offset)
	{
    	String str = new String(bb.array(), offset, 8).trim();
        if (str.isEmpty())
            return null;
        try
        {
        	return new Timestamp(dateFormat.parseMillis(str));
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
	}
    	
	/**
	 * Dispatches on the field's type code; offset and length locate the field within the record
	 * buffer. Date and logical fields too short to hold a value yield null.
	 */
	static Object read(final ByteBuffer bb, final char type, final int offset, final int length, final int decimalCount, Charset charset)
    {
        switch (type)
        {
            case NUMERIC:
                return readNumeric(bb, offset, length, decimalCount);
            case FLOAT:
            	return readFloat(bb, offset, length, decimalCount);
            case CHAR:
            	return readNullTerminatedString(bb, offset, length, charset);
            case DATE:
            	return length < 8 ? null : readDate(bb, offset);
            case LOGICAL:
            	return length < 1 ? null : readLogical(bb, offset);
            default:
                throw new UnsupportedOperationException("Type not supported: " + type);
        }
    }
	
	@SuppressWarnings("incomplete-switch")
	static void write(final ByteBuffer bb, final char type, final int offset, final int length, final int decimalCount, final Object value, Charset charset)
	{
		// The position is set before the null check. A null value writes nothing, so the field
		// keeps whatever the caller pre-filled (spaces in DBaseFile.Writer).
		bb.position(offset);
        if (value == null)
            return;
        switch (type)
        {
            case NUMERIC:
            {
                if (decimalCount == 0)
                {
                    // longValue truncates toward zero; for example, 2.9 is written as 2.
                    final long longValue = ((Number) value).longValue();
                    bb.put(Long.toString(longValue).getBytes(StandardCharsets.US_ASCII));
                    break;
                }
            }
            // numerics with decimals are written like floats
            case FLOAT:
            {
            	// Float values, and any Number in a field no wider than 13, get the 13-character
            	// layout. Every other Number, Doubles and integers included, gets the 20-character
            	// layout, so nothing is written past the field.
            	if (value instanceof Float || length <= FLOAT_LENGTH)
            	{
            		// Plain notation with up to 10 decimals. If that exceeds 13 characters,
            		// exponent form is used, which putString still limits to 13.
            		String str = floatFormat.format(value);
            		if (str.length() > FLOAT_LENGTH)
            			str = floatExponentFormat.format(value);
            		putString(bb, str, FLOAT_LENGTH);
            	}
            	else
            	{
            		String str = doubleFormat.format(value);
            		if (str.length() > DOUBLE_LENGTH)
            			str = doubleExponentFormat.format(value);
            		putString(bb, str, DOUBLE_LENGTH);
            	}
            	break;
            }
            case CHAR:
            {
            	// Whole characters are encoded, as String.getBytes would, until the next one
            	// would not fit the field's bytes.
            	final ByteBuffer field = bb.slice().limit(length);
            	charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE)
            		.encode(CharBuffer.wrap((String) value), field, true);
            	break;
            }
            case DATE:
            {
            	String str = dateFormat.print(((Date) value).getTime());
            	bb.put(str.getBytes(StandardCharsets.US_ASCII));
            	break;
            }
            case LOGICAL:
            {
            	final Boolean b = (Boolean) value;
                // Written as T or F. readLogical also accepts Y, N and lowercase forms.
                bb.put((byte) (b ? 'T' : 'F'));
            }
        }
	}
	
    static Boolean readLogical(final ByteBuffer bb, final int offset)
    {
        // offset is absolute. Any other byte, such as a space or '?', means unknown and yields
        // null.
        final byte val = bb.get(offset);
        switch (val)
        {
            case 'Y':
            case 'y':
            case 'T':
            case 't':
                return true;
            case 'N':
            case 'n':
            case 'F':
            case 'f':
                return false;
            default:
                return null;
        }
    }
    
    /** Puts a string into the byte buffer at its current position, but truncated if greater than maxLength. */
    static void putString(ByteBuffer bb, String chars, int maxLength)
    {
        // US-ASCII encodes one byte per character, so maxLength is also the number of bytes
        // written.
        if (chars.length() > maxLength)
            bb.put(chars.substring(0, maxLength).getBytes(StandardCharsets.US_ASCII));
        else
        	bb.put(chars.getBytes(StandardCharsets.US_ASCII));
    }
}
