package variant.utils.io.BED;

//Stand-in for a region line of the variant.utils library's BED reader, which no registry serves.
//Start and end are 1-based and both included, as SAM alignment positions are.

public class BEDLine
{
    private String chromosome;
    private int start;
    private int end;

    public BEDLine(String chromosome, int start, int end)
    {
	this.chromosome = chromosome;
	this.start = start;
	this.end = end;
    }

    public String getChromosome()
    {
	return chromosome;
    }

    public int getStart()
    {
	return start;
    }

    public int getEnd()
    {
	return end;
    }
}
