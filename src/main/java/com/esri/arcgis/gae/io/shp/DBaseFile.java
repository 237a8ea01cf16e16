package com.esri.arcgis.gae.io.shp;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.FSDataInputStream;

/**
 * Utility class for reading and writing the dbf (dBase) tabular file.
 *
 */
class DBaseFile
{
    /**
     * Only VERSION_DB3 is accepted by DBaseFileHeader.read, and it is the version the header
     * writes.
     */
    public static final int VERSION_DB3 = 3;
    public static final int VERSION_DB3_DBT = 131;
	    
    public static class Reader implements Closeable
    {
        private FSDataInputStream stream;
        private int initialRecord;
        private int currentRecord;
        DBaseFileHeader header = null;
        private ByteBuffer bbRecord;
        private Charset charset;
                
        public Reader(FSDataInputStream stream, Charset charset)
        {
            init(stream, 0, charset);
        }

        public Reader(FSDataInputStream stream, int skipToRecord, Charset charset)
        {
            init(stream, skipToRecord, charset);
        }
        
        /**
         * skipToRecord takes effect in open(); until then, currentRecord only reports it.
         */
        private void init(FSDataInputStream stream, int skipToRecord, Charset charset)
        {
            this.stream = stream;
            this.currentRecord = skipToRecord;
            this.initialRecord = skipToRecord;
            this.charset = charset;
        }
        
        /**
         * A second call does nothing. The header's charset, taken from its locale byte or
         * defaulting to UTF-8, replaces the one given to the constructor.
         */
        public void open() throws IOException
        {
        	if (header != null)
        		return;
            stream.seek(0);
            header = DBaseFileHeader.read(stream, null);
            bbRecord = ByteBuffer.allocate(header.recordLength).order(ByteOrder.LITTLE_ENDIAN);
            // Records start right after the header. For example, headerLength 97 and recordLength
            // 20 put record 5 at byte 197.
            stream.seek(header.headerLength + (long) initialRecord * header.recordLength);
            this.charset = header.charset;
        }
        
        public void seekToRecord(int record) throws IOException
        {
        	checkOpen();
            stream.seek(header.headerLength  + (long) record * header.recordLength);   
            this.currentRecord = record;
        }
        
        public void checkOpen()
        {
        	if (header == null)
        		throw new UnsupportedOperationException("Reader not open");
        }
        
        /** Loads the next record and returns true, or returns false if there are no more */
        public boolean next() throws IOException
        {            
            checkOpen();
            try
            {
                // readFully throws EOFException when fewer than recordLength bytes remain, so a
                // partial final record also ends iteration. The header's recordCount is not
                // consulted.
                stream.readFully(bbRecord.array());
            }
            catch (EOFException e)
            {
                return false;
            }
            currentRecord++;
            return true;
        }
        
        /** The number of records from the file header */
        public int getRecordCount()
        {
            return header.recordCount;
        }
                
        /** The current 0-based record number, or if {@link #next} has been called, the record number of the next record */
        public int getCurrentRecord()
        {
            return currentRecord;
        }
                
        /** true if the record is marked deleted */
        public boolean getIsDeleted()
        {
            // Byte 0 of each record is the deletion flag; any value other than a space counts as
            // deleted.
            return bbRecord.get(0) != ' ';
        }

        /** Fill the values array with all of the field values for the current record; the array length must equal the field count */
        public void queryAllValues(final Object[] values)
        {
            if (values == null || values.length != header.fields.size())
                throw new IllegalArgumentException("values.length must equal the fields count");
            for (int i = 0; i < values.length; i++)
                values[i] = getValue(i);
        }
        
        /** Queries the value from the given index field; boolean values are returned as true, false or null (if unknown) */
        public Object getValue(final int index)
        {
            // There is no open check here; an out-of-range index throws from List.get.
            final DBaseFileHeader.FieldDescriptor field = header.fields.get(index);
            return DBaseDataType.read(bbRecord, field.type, field.byteOffset, field.length, field.decimalCount, charset);
        }
                
        /** Returns the number of fields */
        public int getFieldCount()
        {
            checkOpen();
            return header.fields.size();
        }
        
        /** Returns a list of the fields with their type, byte-length and decimal precision. */
        public List<DBaseField> getFields()
        {
            checkOpen();
            final List<DBaseField> fields = new ArrayList<DBaseField>();
            for (DBaseFileHeader.FieldDescriptor field : header.fields)
            {
                fields.add(new DBaseField(field.name, field.type, field.length, field.decimalCount));
            }
            return fields;
        }
                
        /** Returns a list of the field names */
        public List<String> getFieldNames()
        {
            checkOpen();
            final List<String> fields = new ArrayList<String>();
            for (DBaseFileHeader.FieldDescriptor field : header.fields)
                fields.add(field.name);
            return fields;
        }
        
        public List<Character> getFieldTypes()
		{
			checkOpen();
			final List<Character> types = new ArrayList<Character>();
            for (DBaseFileHeader.FieldDescriptor field : header.fields)
                types.add(field.type);
            return types;
		}
        
        /** Closes the DbaseFile; the input stream is also closed */
        @Override
        public void close()
        {    
            // Failures while closing are ignored.
            try {
                stream.close();    
            } catch (Exception e) {
            }        
        }
    }
    
    public static class Writer implements Closeable
    {
    	String path;
    	DataOutputStream stream;
    	DBaseFileHeader header = new DBaseFileHeader();
    	ByteBuffer recordBuffer;
    	Charset charset;
    	    	
    	public Writer(String path, Charset charset)
		{
			super();
			this.path = path;
			this.charset = charset;
		}
    	
    	public void open() throws IOException
    	{
    		this.stream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
    	}
    	
    	public void checkOpen()
        {
        	if (stream == null)
        		throw new UnsupportedOperationException("Writer is not open");
        }
        
    	/**
    	 * All fields must be added before the first write, because the header, record length and
    	 * field offsets are fixed then.
    	 */
    	public void addField(String name, DBaseDataType.JavaType javaType)
    	{
    		header.fields.add(DBaseDataType.getFieldDescriptor(name, javaType, -1));
    	}
    	
    	public void addField(String name, DBaseDataType.JavaType javaType, int size)
    	{
    		header.fields.add(DBaseDataType.getFieldDescriptor(name, javaType, size));
    	}
    	
    	private void writeHeader() throws IOException
    	{
        	header.write(stream);
    	}
    	
    	public void write(Object[] values) throws IOException
    	{
    		checkOpen();
    		// write out buffered header first if not already written
    		if (recordBuffer == null)
    		{
    			// header.write also computes recordLength and every field's byteOffset, so it must
    			// run before the buffer is sized and values are placed.
    			writeHeader();
    			recordBuffer = ByteBuffer.allocate(header.recordLength);
    			recordBuffer.put(0, (byte) ' '); //Space means record is not deleted
    		}
    		// When this check fails, the header has already been written.
    		if (values.length != header.fields.size())
                throw new UnsupportedOperationException("Number of items in value array does not match the number of fields in the DBF file header");

    		// Each record starts as all spaces. This clears the previous record, marks it not
    		// deleted, and leaves null or short values space-padded.
    		for (int i = 0; i < recordBuffer.array().length; i++)
            {
                recordBuffer.array()[i] = ' ';
            }

    		for (int i = 0; i < values.length; i++)
    		{
    			final DBaseFileHeader.FieldDescriptor desc = header.fields.get(i);
    	        DBaseDataType.write(recordBuffer, desc.type, desc.byteOffset, desc.length, desc.decimalCount, values[i], charset);
    		}
    		stream.write(recordBuffer.array());
    		// Counted in memory only; close() rewrites the header so the file gets the final
    		// count.
    		header.recordCount++;
    	}

    	@Override
    	public void close() throws IOException
    	{
    		// Closing first flushes the buffered records, so nothing is written after the header
    		// rewrite at byte 0. The rewrite covers only the header as long as no field was added
    		// after the first write.
    		stream.close();
        	RandomAccessFile raFile = new RandomAccessFile(path, "rw");
        	raFile.seek(0);
        	header.write(raFile);
        	raFile.close();
    	}
    }
}
