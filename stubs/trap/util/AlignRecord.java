package trap.util;

import net.sf.samtools.SAMRecord;

//Stand-in for the trap library's read, which no registry serves: one read, in the public field
//record that TRIMP reads and changes.

public class AlignRecord
{
    public SAMRecord record;

    public AlignRecord(SAMRecord record)
    {
	this.record = record;
    }
}
