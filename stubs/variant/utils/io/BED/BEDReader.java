package variant.utils.io.BED;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

//Stand-in for the BED reader of the variant.utils library, which no registry serves: written from
//TRIMP's calls. One item per line of the file; a line that is no region (blank, # comment, track or
//browser line) comes back as null.

public class BEDReader
{
    private List<BEDLine> lines = new ArrayList<BEDLine>();

    public BEDReader(File bed) throws IOException
    {
	for(String line : Files.readAllLines(bed.toPath()))
	{
	    String[] fields = line.split("\t");
	    if(line.trim().isEmpty() || line.startsWith("#") || line.startsWith("track") || line.startsWith("browser"))
		lines.add(null);
	    else //BED counts from 0 with the end excluded: start + 1 gives the region's first base, 1-based.
		lines.add(new BEDLine(fields[0], Integer.parseInt(fields[1].trim()) + 1, Integer.parseInt(fields[2].trim())));
	}
    }

    public Iterator<BEDLine> iterator()
    {
	return lines.iterator();
    }
}
