package trap.io;

import java.io.File;
import java.util.List;

import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMFileWriter;
import net.sf.samtools.SAMFileWriterFactory;
import net.sf.samtools.SAMRecordIterator;
import net.sf.samtools.SAMSequenceDictionary;
import net.sf.samtools.util.SequenceUtil;

import trap.util.AlignRecord;

//Stand-in for the trap library's BAM reader and writer, which no registry serves, handing the work
//on to picard. It reads the first input and writes the first output, with the input's header, in the
//order that output is called. Its third, fourth and fifth arguments are taken and ignored.

public class SAMRecordIO
{
    private SAMFileReader reader;
    private SAMFileWriter writer;
    private SAMRecordIterator iterator;

    //Throws when the input cannot be read or its sequences are not those of the reference.
    public SAMRecordIO(List<File> inputs, List<File> outputs, Object ignored, String ignoredText, boolean ignoredFlag, SAMSequenceDictionary dictionary)
    {
	reader = new SAMFileReader(inputs.get(0));
	SequenceUtil.assertSequenceDictionariesEqual(reader.getFileHeader().getSequenceDictionary(), dictionary);
	writer = new SAMFileWriterFactory().makeBAMWriter(reader.getFileHeader(), true, outputs.get(0));
    }

    //chr, start and end narrow nothing: the whole input is read from its start.
    public void query(String chr, int start, int end)
    {
	iterator = reader.iterator();
    }

    public boolean hasNextAlignRecord()
    {
	return iterator.hasNext();
    }

    public AlignRecord getNextAlignRecord()
    {
	return new AlignRecord(iterator.next());
    }

    public void output(AlignRecord record)
    {
	writer.addAlignment(record.record);
    }

    public void closeAll()
    {
	reader.close();
	writer.close();
    }
}
