package trap.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.sf.picard.reference.ReferenceSequenceFile;
import net.sf.picard.reference.ReferenceSequenceFileFactory;
import net.sf.samtools.SAMSequenceDictionary;
import net.sf.samtools.SAMSequenceRecord;

//Stand-in for the trap library's reference, which no registry serves: the sequence dictionary of a
//FASTA file, from the .dict beside it where there is one, else from the FASTA's names and lengths.

public class ReferenceSequence
{
    private SAMSequenceDictionary dictionary;

    public ReferenceSequence(File fasta)
    {
	ReferenceSequenceFile file = ReferenceSequenceFileFactory.getReferenceSequenceFile(fasta);
	dictionary = file.getSequenceDictionary();

	if(dictionary == null)
	{
	    List<SAMSequenceRecord> sequences = new ArrayList<SAMSequenceRecord>();
	    net.sf.picard.reference.ReferenceSequence sequence;
	    while((sequence = file.nextSequence()) != null)
		sequences.add(new SAMSequenceRecord(sequence.getName(), sequence.length()));
	    dictionary = new SAMSequenceDictionary(sequences);
	}
    }

    public SAMSequenceDictionary getDictionary()
    {
	return dictionary;
    }
}
