package trap.util;

import java.util.Comparator;

import net.sf.samtools.SAMRecordCoordinateComparator;

//Stand-in for the trap library's read order, which no registry serves: coordinate order, handed on
//to picard, which also tells apart different reads at one position.

public class AlignRecordComparator implements Comparator<AlignRecord>
{
    private SAMRecordCoordinateComparator comparator = new SAMRecordCoordinateComparator();

    public int compare(AlignRecord a1, AlignRecord a2)
    {
	return comparator.compare(a1.record, a2.record);
    }
}
