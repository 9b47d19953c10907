import java.util.Comparator;

//Orders regions by chromosome, then start, then end.

public class GenomicRegionCompare implements Comparator<GenomicRegion>
{
    public int compare(GenomicRegion r1, GenomicRegion r2)
    {
	int c = r1.getChr().compareTo(r2.getChr());
	if(c == 0)
	    c = Integer.compare(r1.getStart(), r2.getStart());
	if(c == 0)
	    c = Integer.compare(r1.getEnd(), r2.getEnd());

	return c;
    }
}
