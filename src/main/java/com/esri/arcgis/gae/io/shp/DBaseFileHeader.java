package com.esri.arcgis.gae.io.shp;

import com.esri.arcgis.gae.io.util.LocaleId;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/** Representation of the header data as well as the fields from the header of the DBF file. */
public class DBaseFileHeader
{
    public int version;
	public int recordCount = 0;
    public int headerLength;
    public int recordLength;
    public int localeId;
    public Charset charset = null;
    List<FieldDescriptor> fields = new ArrayList<FieldDescriptor>();

    /** Read the header and the field descriptors from a DBF input stream.
     * The charset is either specified or derived from the locale.
     * */
    public static DBaseFileHeader read(final DataInput input, Charset charset) throws IOException
    {
        // Only version 3 is accepted; 131 (VERSION_DB3_DBT) is rejected as well.
        final int version = input.readByte();
        if (version != DBaseFile.VERSION_DB3)
            throw new IOException("DBF version not supported");
        final ByteBuffer bbHeader = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
        // Bytes go to positions 1 to 31 so buffer offsets match file offsets: record count at 4,
        // header length at 8, record length at 10 and locale id at 29.
        input.readFully(bbHeader.array(), 1, 31);
        final DBaseFileHeader header = new DBaseFileHeader();
        header.version = version;
        header.recordCount = bbHeader.getInt(4);
        header.headerLength = bbHeader.getShort(8);
        header.recordLength = bbHeader.getShort(10);
        header.localeId = bbHeader.get(29) & 0xFF;
        
        if (charset != null)
        	header.charset = charset;
        else
        {
        	LocaleId localeId = LocaleId.lookup(header.localeId);
        	if (localeId == null)
        		header.charset = Charset.forName("UTF-8");
        	else
        		header.charset = localeId.toCharset();
        }
        
        // Offset 1 skips the deletion flag that starts every record.
        int offset = 1;
        // Reads another descriptor while the header has room for it plus 16 bytes. For example,
        // headerLength 97 allows 2 fields (32+32+16=80 ≤ 97, but 32+64+16=112 > 97). The 0x0D
        // terminator also ends the loop.
        while (32 + header.fields.size() * 32 + 16 <= header.headerLength)
        {
            final FieldDescriptor fieldDesc = FieldDescriptor.read(input, header.charset);
            if (fieldDesc == null)
                break;
            header.fields.add(fieldDesc);
            fieldDesc.byteOffset = offset;
            offset += fieldDesc.length;
        }
        if (offset > header.recordLength)
            throw new IOException("DBF field lengths exceed the record length");
        return header;
    }
    
    /** Write the header, the field descriptors and the terminator to a DBF output stream. */
    public void write(final DataOutput output) throws IOException
    {
    	// A 32-byte main header, 32 bytes per field and one terminator byte; for example, 2 fields
    	// give 97. The record length is 1 flag byte plus all field widths.
    	headerLength = 32 + 32 * fields.size() + 1;
    	recordLength = 1;
    	for (FieldDescriptor desc : fields)
    	{
    		recordLength += desc.length;
    	}
    	final ByteBuffer bbHeader = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
        bbHeader.putInt(0, DBaseFile.VERSION_DB3);
    	bbHeader.putInt(4, recordCount);
        bbHeader.putShort(8, (short) headerLength);
        bbHeader.putShort(10, (short) recordLength);
        output.write(bbHeader.array());
    	
    	int offset = 1;
        for (FieldDescriptor desc : fields)
        {
            // byteOffset is assigned here, so values can only be placed after the header has been
            // written.
            desc.byteOffset = offset;
            desc.write(output);
            offset += desc.length;
        }
        
        output.write(13);
    }

    @Override
    public String toString()
    {
        return String.format("DBFFieldDesc(version=%d,record-count=%d,header-length=%d,record-length=%d)", version, recordCount, headerLength, recordLength);
    }

    /** Convenience class for reading DBF field header information. */
    static class FieldDescriptor
    {
        public String name;
        // 'L' Boolean, stored as one byte; T, t, Y or y is true, F, f, N or n is false
        // 'C' Character data, size is padded with spaces up to the field size
        // 'N' Numeric data stored as text
        // 'F' Floating-point data stored as text
        // 'D' Date, stored as YYYYMMDD
        public char type;
        public short length;
        public int decimalCount;
        public int byteOffset;
        
        public static FieldDescriptor read(final DataInput input, Charset charset) throws IOException
        {
            final byte first = input.readByte();
            if (first == 0x0D) // marker 0x0D at end of the field descriptors
                return null;
            final FieldDescriptor desc = new FieldDescriptor();
            final ByteBuffer bbFieldDesc = ByteBuffer.allocate(32);
            input.readFully(bbFieldDesc.array(), 1, 31);
            bbFieldDesc.put(0, first);
            // The name is up to 11 bytes, nul-terminated and decoded in the header charset.
            desc.name = DBaseDataType.readNullTerminatedString(bbFieldDesc, 0, 11, charset);
            desc.type = (char) bbFieldDesc.get(11);
            // The length is one unsigned byte (0 to 255); decimalCount is read signed.
            desc.length = (short) (bbFieldDesc.get(16) & 0xFF);
            desc.decimalCount = bbFieldDesc.get(17);
            return desc;
        }
        
        public void write(DataOutput output) throws IOException
        {
        	ByteBuffer bbFieldDesc = ByteBuffer.allocate(32);
            // Names longer than 11 characters are cut. The rest of the 32 zeroed bytes stay zero,
            // which also nul-terminates shorter names.
            bbFieldDesc.put(name.substring(0, Math.min(name.length(), 11)).getBytes("US-ASCII"));
            bbFieldDesc.put(11, (byte) type);
            bbFieldDesc.put(16, (byte) length);
            bbFieldDesc.put(17, (byte) decimalCount);
            output.write(bbFieldDesc.array());
        }

        @Override
        public String toString()
        {
            return String.format("DBFHeader(name=%s,type=%s,length=%d,decimal-count=%d)", name, type, length, decimalCount);
        }
    }
}
