//A region on one chromosome, start and end both included (SAM alignment positions).

public class GenomicRegion
{
    private String chr;
    private int start;
    private int end;

    public GenomicRegion(String chr, int start, int end)
    {
	this.chr = chr;
	this.start = start;
	this.end = end;
    }

    public String getChr()
    {
	return chr;
    }

    public int getStart()
    {
	return start;
    }

    public int getEnd()
    {
	return end;
    }

    //150-300 has a length of 150.
    public int getLength()
    {
	return end - start;
    }

    //true when on the same chromosome and sharing at least one position.
    public boolean overlap(GenomicRegion other)
    {
	return chr.equals(other.getChr()) && start <= other.getEnd() && other.getStart() <= end;
    }
}
