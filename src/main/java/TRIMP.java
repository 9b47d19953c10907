import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import net.sf.picard.io.IoUtil;
import net.sf.samtools.Cigar;
import net.sf.samtools.CigarElement;
import net.sf.samtools.CigarOperator;

import trap.io.SAMRecordIO;
import trap.util.AlignRecord;
import trap.util.AlignRecordComparator;
import trap.util.ReferenceSequence;

import variant.utils.io.BED.BEDLine;
import variant.utils.io.BED.BEDReader;

public class TRIMP
{
    private static String version = "0.2";

    private long startTime;
    private long endTime;

    private int MIN_REGION_LENGTH = 25;
    private int MIN_OVERLAP_LENGTH = 25;

    /**
     * Read by all three failure paths in run.
     */
    private static boolean COPY_FAILED_BAM = true; //copy input bam to output when the program crashes.
    private static boolean VALIDATION_STATS = false; //include some extra stats for validation purposes.
    private static int longestAmplicon = 0; //bounds the walk to amplicons that start before a read in getOverlappingAmplicons.

    private ReferenceSequence referenceSequence = null; 
    private SAMRecordIO io = null;
    private BEDReader br = null;
    
    public List<File> INPUT = new ArrayList<File>();
    public File REFERENCE = null;
    public List<File> OUTPUT = new ArrayList<File>();
    public File BED = null;

    public TRIMP(File inputFile, File outputFile, File referenceFile, File bedFile) throws Exception
    {
	System.out.println(TRIMP.getVersion());

	INPUT.add(inputFile);
	OUTPUT.add(outputFile);
	REFERENCE = referenceFile;
	BED = bedFile;
    }

    public TRIMP(File inputFile, File outputFile, File referenceFile, File bedFile, int min_region_length, int min_overlap_length) throws Exception
    {
	System.out.println(TRIMP.getVersion());

	INPUT.add(inputFile);
	OUTPUT.add(outputFile);
	REFERENCE = referenceFile;
	BED = bedFile;

	MIN_REGION_LENGTH = min_region_length;
	MIN_OVERLAP_LENGTH = min_overlap_length;
    }

    public static String getVersion()
    {
        return "TRIMP v" + version;
    }
    
    public void run() throws Exception
    {
        referenceSequence = new ReferenceSequence(REFERENCE);
        
	try
	{
	    // On failure the input is copied if enabled and the process exits with status 0, so run
	    // never returns from here.
	    io = new SAMRecordIO(INPUT, OUTPUT, null, "0.0", false, referenceSequence.getDictionary());
	}
	catch (Exception e) //If we get an exception here, it's likely because the BAM is empty (or has errors). Copy the input to the output and exit.
	{
	    System.err.println("Trim Failure. Unable to create IO to this bam. Probably no reads validated."); 

	    if(COPY_FAILED_BAM)
	    {
		try
		{
		    copyFile(INPUT.get(0), OUTPUT.get(0));
		    System.err.println("Trim copied original BAM file as output.");
		}
		catch (Exception e2)
		{
		    e2.printStackTrace();
		}
	    }
	    else
		System.err.println("No trimmed BAM was generated.");

	    System.exit(0);
	}

        br = new BEDReader(BED);
        
        Iterator<BEDLine> iterator = br.iterator();
        // TreeMap.put keeps only the last BEDLine for regions that GenomicRegionCompare ranks as
        // equal.
        TreeMap<GenomicRegion, BEDLine> bedmap = new TreeMap<GenomicRegion, BEDLine>(new GenomicRegionCompare());
	// TreeSet.add drops a record that compares equal to one already buffered, so such records are
	// never written.
	TreeSet<AlignRecord> recordBuffer = new TreeSet<AlignRecord>(new AlignRecordComparator()); //Because this file might not be coordinate sorted, we put all entries in tree set and order correctly.
        
        while (iterator.hasNext()) 
        {
            BEDLine bed = iterator.next();
        
            if (bed != null) 
	    {
                bedmap.put(new GenomicRegion(bed.getChromosome(), bed.getStart(), bed.getEnd()), bed);
                longestAmplicon = Math.max(longestAmplicon, bed.getEnd() - bed.getStart());
            }
        }
        
        IoUtil.assertFileIsReadable(REFERENCE);
        
	AlignRecord rec = null;
        
        try 
        {
            startTime = System.nanoTime();
        
            int count = 0;
	    long base_count = 0;
	    long trimmed_base_count = 0;
	    int lastStart = 0;
	    String lastChr = "";

            try 
	    {
                // A failure here is handled like the earlier failure: streams are closed, the
                // input is copied if enabled, and the process exits with status 0.
                io.query(null, 0, 0);
            } 
	    catch (Exception e) 
	    {
                System.err.println("Trim - trap initialization failure. Probably no reads validated.");

		io.closeAll();

		if(COPY_FAILED_BAM)
		{
		    try
		    {
			copyFile(INPUT.get(0), OUTPUT.get(0));
			System.err.println("Trim copied original BAM file as output.");
		    }
		    catch (Exception e2)
		    {
			e2.printStackTrace();
		    }
		}
		else
		    System.err.println("No trimmed BAM was generated.");

                System.exit(0);
            }
   
	    //stats
	    int totalLeftTrim = 0;
	    int totalLeftTrimCount = 0;
	    // Index is the trim length in bases. Index 0 is never incremented, because only trims
	    // above 0 are recorded.
	    int[] leftTrimArray = new int[150];

	    int totalRightTrim = 0;
	    int totalRightTrimCount = 0;
	    int[] rightTrimArray = new int[150];

	    for(int i=0; i < leftTrimArray.length; i++)
		leftTrimArray[i] = 0;

	    for(int i=0; i < rightTrimArray.length; i++)
		rightTrimArray[i] = 0;
        
            while (io.hasNextAlignRecord()) 
            {
		try
		{
		    // A record that fails to load is skipped before any counter changes.
		    rec = getNextAlignRecord();
		}
		catch (Exception e)
		{
		    System.err.println("Caught exception: " + e.getMessage());
		    System.err.println("Read skipped");
		    continue;
		}

		// Measured before trimming. trimmed_base_count measures after, so a 100-base read trimmed
		// by 10 adds 100 here and 90 there.
		base_count += rec.record.getCigar().getReferenceLength();
        
                if (count >= 0) 
		{
		    GenomicRegion alignmentRegion = new GenomicRegion(rec.record.getReferenceName(), rec.record.getAlignmentStart(), rec.record.getAlignmentEnd());
		    ArrayList<GenomicRegion> overlappingAmplicons = getOverlappingAmplicons(alignmentRegion, bedmap);
		    GenomicRegion bestHitAmplicon = getMostOverlappingAmplicon(alignmentRegion, overlappingAmplicons);
		    int bestHitAmpliconOverlapLength = getMostOverlappingAmpliconLength(alignmentRegion, overlappingAmplicons); //overlap percent of the most overlapping amplicon

		    // The amplicon must be at least MIN_REGION_LENGTH long, and its overlap score must
		    // reach MIN_OVERLAP_LENGTH. That score is a whole percent of the amplicon, from
		    // getOverlapPercent.
		    if(bestHitAmplicon == null || bestHitAmplicon.getLength() < MIN_REGION_LENGTH || bestHitAmpliconOverlapLength < MIN_OVERLAP_LENGTH) //skip trimming if no regions were found within regions of interest
		    {
			;
		    }
		    else
		    {
			int leftTrimLength = calculateLeftTrimLength(alignmentRegion, bestHitAmplicon);
			if(leftTrimLength > 0)
			{
			    totalLeftTrim += leftTrimLength;
			    totalLeftTrimCount++;

			    // A trim length of 150 or more is counted in the last bin.
			    if(leftTrimLength < leftTrimArray.length)
				leftTrimArray[leftTrimLength]++;
			    else
				leftTrimArray[leftTrimArray.length-1]++;
			}

			int rightTrimLength = calculateRightTrimLength(alignmentRegion, bestHitAmplicon);
			if(rightTrimLength > 0)
			{
			    totalRightTrim += rightTrimLength;
			    totalRightTrimCount++;

			    if(rightTrimLength < rightTrimArray.length)
				rightTrimArray[rightTrimLength]++;
			    else
				rightTrimArray[rightTrimArray.length-1]++;
			}

			Cigar oldCigar = rec.record.getCigar();
			Cigar newCigar = leftTrimCigar(oldCigar, leftTrimLength);
			newCigar = rightTrimCigar(newCigar, rightTrimLength);

			rec.record.setCigar(newCigar);
			// Soft clips consume no reference bases, so the start moves right by exactly the
			// clipped reference length. For example, start 100 with a left trim of 50 gives 150.
			rec.record.setAlignmentStart(rec.record.getAlignmentStart() + leftTrimLength);
		    }

		    //It's possible for reads to be "chimeric" and appear in the wrong order.
		    //We write the buffered data if (1) haven't seen a record yet (chrom is ""), (2) the chromosome doesn't match, or (3) outside of an assumed sequencing fragment size (2000nt).
		    if(!lastChr.equals(rec.record.getReferenceName()) || lastStart < (recordBuffer.first().record.getAlignmentStart() - 2000)) 
			writeBuffer(recordBuffer);

		    recordBuffer.add(rec); //keep in the buffer

		    lastChr = rec.record.getReferenceName();
		    lastStart = rec.record.getAlignmentStart();

                } //if(count >= 0)
		trimmed_base_count += rec.record.getCigar().getReferenceLength();
		count++;
            } //while(records exist)

	    writeBuffer(recordBuffer); //catches leftovers...

            System.out.format("Total reads\t%,d%n", count);
	    System.out.format("Total reference bases covered by reads\t%,d%n", base_count);
	    if(base_count != 0)
		System.out.format("Total bases trimmed\t%,d\t(%.2f percent)%n", totalLeftTrim + totalRightTrim, 100.0 * ((totalLeftTrim + totalRightTrim) / (double)base_count));
	    if(base_count != 0)
		System.out.format("Total reference bases covered after trim\t%,d\t(%.2f percent)%n", trimmed_base_count, 100.0 * (trimmed_base_count / (double)base_count));
	    System.out.format("Total reads left trimmed\t%,d%n", totalLeftTrimCount);
	    System.out.format("Total reads right trimmed\t%,d%n", totalRightTrimCount);
	    if(totalLeftTrimCount != 0)
		System.out.format("Average (mean) number of left bases trimmed per read\t %.2f%n", totalLeftTrim / (double)totalLeftTrimCount);
	    if(totalRightTrimCount != 0)
		System.out.format("Average (mean) number of right bases trimmed per read\t %.2f%n", totalRightTrim / (double)totalRightTrimCount);

	    if(VALIDATION_STATS)
	    {
System.out.print("Left trim length distribution\t");
		for(int i=0; i < leftTrimArray.length-1; i++)
		    System.out.print(leftTrimArray[i] + ",");
System.out.print(leftTrimArray[leftTrimArray.length-1]);

System.out.println();

System.out.print("Right trim length distribution\t");
		for(int i=0; i < rightTrimArray.length-1; i++)
		    System.out.print(rightTrimArray[i] + ",");
System.out.print(rightTrimArray[rightTrimArray.length-1]);

	    }
System.out.println();

            io.closeAll();
        
            endTime = System.nanoTime();
        
            // Integer division drops fractions. For example, 3725 s prints as 1h : 2m : 5s.
            long seconds = (endTime - startTime) / 1000000000;
            long hours = seconds / 3600;
            seconds -= hours * 3600;
            long minutes = seconds / 60;
            seconds -= minutes * 60;
        
            System.err.println("Total execution time: " + hours + "h : " + minutes + "m : " + seconds + "s");
        }
        catch (Exception e)
        {
	    System.err.println("Trim - unexpected failure");

	    io.closeAll();

	    if(COPY_FAILED_BAM)
	    {
		try
		{
		    copyFile(INPUT.get(0), OUTPUT.get(0));
		    System.err.println("Trim copied original BAM file as output.");
		}
		catch (Exception e2)
		{
		    e2.printStackTrace();
		}
	    }
	    else
		System.err.println("No trimmed BAM was generated.");

	    System.exit(0);
        }
    }

    public void writeBuffer(TreeSet<AlignRecord> recordBuffer)
    {
	// Writes in comparator order. Clearing afterwards matters, since the caller keeps adding to
	// the same set.
	Iterator<AlignRecord> ir = recordBuffer.iterator();
	while(ir.hasNext())
	    io.output(ir.next());

	recordBuffer.clear();
    }

    /**
     * Checks the key at or below the alignment, then the keys below it on the same chromosome that
     * start within the longest amplicon's length, then walks keys upward. The upward walk stops at
     * the first following key that does not overlap. The list is empty if nothing overlaps.
     */
    protected static ArrayList<GenomicRegion> getOverlappingAmplicons(GenomicRegion alignmentRegion, TreeMap<GenomicRegion, BEDLine> bedmap) 
    {
        Map.Entry<GenomicRegion, BEDLine> prev_entry = bedmap.floorEntry(alignmentRegion);
        Map.Entry<GenomicRegion, BEDLine> next_entry = bedmap.higherEntry(alignmentRegion);
	ArrayList<GenomicRegion> overlappingAmplicons = new ArrayList<GenomicRegion>();
                
        if (prev_entry != null && alignmentRegion.overlap(prev_entry.getKey())) 
	    overlappingAmplicons.add(prev_entry.getKey());

        Map.Entry<GenomicRegion, BEDLine> lower_entry = (prev_entry == null) ? null : bedmap.lowerEntry(prev_entry.getKey());
        while (lower_entry != null && lower_entry.getKey().getChr().equals(alignmentRegion.getChr()) && lower_entry.getKey().getStart() >= alignmentRegion.getStart() - longestAmplicon) 
	{
	    if (alignmentRegion.overlap(lower_entry.getKey()))
		overlappingAmplicons.add(lower_entry.getKey());
            lower_entry = bedmap.lowerEntry(lower_entry.getKey());
        }

        while (next_entry != null && alignmentRegion.overlap(next_entry.getKey())) 
	{
	    overlappingAmplicons.add(next_entry.getKey());
            next_entry = bedmap.higherEntry(next_entry.getKey());
        }

	return overlappingAmplicons;
    }

    /**
     * Strict comparison keeps the first of equal scores. Returns null when the list is empty or no
     * score is above 0.
     */
    protected static GenomicRegion getMostOverlappingAmplicon(GenomicRegion alignmentRegion, ArrayList<GenomicRegion> amplicons)
    {
	GenomicRegion mostOverlappingAmplicon = null;
	int mostOverlapSize = 0;

	for(GenomicRegion amplicon : amplicons)
	{
	    int overlapSize = getOverlapPercent(alignmentRegion, amplicon);
	    if(mostOverlapSize < overlapSize)
	    {
		mostOverlappingAmplicon = amplicon;
		mostOverlapSize = overlapSize;
	    }
	}

	return mostOverlappingAmplicon;
    }

    /**
     * Same scan as getMostOverlappingAmplicon, but returns the score instead of the region, and 0
     * when nothing scores above 0.
     */
    protected static int getMostOverlappingAmpliconLength(GenomicRegion alignmentRegion, ArrayList<GenomicRegion> amplicons)
    {
	GenomicRegion mostOverlappingAmplicon = null;
	int mostOverlapSize = 0;

	for(GenomicRegion amplicon : amplicons)
	{
	    int overlapSize = getOverlapPercent(alignmentRegion, amplicon);
	    if(mostOverlapSize < overlapSize)
	    {
		mostOverlappingAmplicon = amplicon;
		mostOverlapSize = overlapSize;
	    }
	}

	return mostOverlapSize;
    }

    /**
     * Inclusive shared length. For alignment 100-200 and amplicon 150-300, 200 - 50 - 100 + 1 =
     * 51. Disjoint ranges give a negative value, e.g. 100-110 against 200-300 gives -89. Different
     * chromosomes give 0.
     */
    protected static int getOverlapSize(GenomicRegion alignmentRegion, GenomicRegion amplicon)
    {
	if(!(alignmentRegion.getChr().equals(amplicon.getChr())))
	    return 0;
	else
	{
	    int startDistance = Math.abs(alignmentRegion.getStart() - amplicon.getStart());
	    int endDistance = Math.abs(alignmentRegion.getEnd() - amplicon.getEnd());
	    int absStart = 0;
	    int absEnd = 0;

	    if(alignmentRegion.getStart() <= amplicon.getStart())
		absStart = alignmentRegion.getStart();
	    else
		absStart = amplicon.getStart();

	    if(alignmentRegion.getEnd() >= amplicon.getEnd())
		absEnd = alignmentRegion.getEnd();
	    else
		absEnd = amplicon.getEnd();

	    int spanLength = absEnd - absStart;

	    return (spanLength - startDistance - endDistance + 1);
	}
    }

    /**
     * Same arithmetic as getOverlapSize, divided by the amplicon length and truncated. For
     * example, 51 shared bases over a length of 150 gives 34.
     */
    protected static int getOverlapPercent(GenomicRegion alignmentRegion, GenomicRegion amplicon)
    {
	if(!(alignmentRegion.getChr().equals(amplicon.getChr())))
	    return 0;
	else
	{
	    int startDistance = Math.abs(alignmentRegion.getStart() - amplicon.getStart());
	    int endDistance = Math.abs(alignmentRegion.getEnd() - amplicon.getEnd());
	    int absStart = 0;
	    int absEnd = 0;

	    if(alignmentRegion.getStart() <= amplicon.getStart())
		absStart = alignmentRegion.getStart();
	    else
		absStart = amplicon.getStart();

	    if(alignmentRegion.getEnd() >= amplicon.getEnd())
		absEnd = alignmentRegion.getEnd();
	    else
		absEnd = amplicon.getEnd();

	    int spanLength = absEnd - absStart;

	    return (int)(100.0 * ((spanLength - startDistance - endDistance + 1.0) / amplicon.getLength()));
	}
    }

    //returns positive int if left-trim is required.
    protected static int calculateLeftTrimLength(GenomicRegion alignmentRegion, GenomicRegion amplicon)
    {
	// Alignment start 100 against amplicon start 150 gives 50.
	if(alignmentRegion.getStart() < amplicon.getStart()) //left overhang
	    return -(alignmentRegion.getStart() - amplicon.getStart());
	else
	    return 0;
    }

    //returns positive int if right-trim is required.
    protected static int calculateRightTrimLength(GenomicRegion alignmentRegion, GenomicRegion amplicon)
    {
	// Alignment end 320 against amplicon end 300 gives 20.
	if(alignmentRegion.getEnd() > amplicon.getEnd())
	    return alignmentRegion.getEnd() - amplicon.getEnd();
	else
	    return 0;
    }

    protected static Cigar leftTrimCigar(Cigar oldCigar, int trimLength)
    {
	Cigar newCigar = new Cigar();

	for(CigarElement ce : oldCigar.getCigarElements()) //ce can be of type M I D N S H or P
	{ 
	    if(trimLength < 0) //something went wrong...
	    {
		System.err.println("WARNING: Something went wrong and we trimmed more than allowed");
		newCigar.add(ce);
		continue;
	    }

	    if(trimLength == 0 || ce.getOperator().equals(CigarOperator.HARD_CLIP) || ce.getOperator().equals(CigarOperator.SOFT_CLIP)) //just output as-is for as long as we don't have to trim
		newCigar.add(ce);
	    //for edit operations where we get to the specified trimLength within the cigar element, we should output an S and, if it does not equal the cigar element length, output the splitElement with the same original operation (M D I N).
	    else if(ce.getOperator().equals(CigarOperator.MATCH_OR_MISMATCH)) //should preserve mismatch position	
	    {
		if(trimLength >= ce.getLength()) //if we're trimming the whole element..
		{
		    CigarElement newCe = new CigarElement(ce.getLength(), CigarOperator.SOFT_CLIP);
		    newCigar.add(newCe);
		    trimLength -= ce.getLength();
		}
		else if(trimLength < ce.getLength()) //if we're trimming a partial element..
		{
		    CigarElement newCe1 = new CigarElement(trimLength, CigarOperator.SOFT_CLIP);
		    CigarElement newCe2 = new CigarElement(ce.getLength() - trimLength, ce.getOperator());
		    newCigar.add(newCe1);
		    newCigar.add(newCe2);
		    trimLength = 0;
		}
	    }
	    else if(ce.getOperator().equals(CigarOperator.DELETION)) //here we just need to advance until we hit with the element with the trim
	    {
		if(trimLength >= ce.getLength()) //trim whole element
			trimLength -= ce.getLength();
		else if(trimLength < ce.getLength()) //if we're at a partial element
		{
		    CigarElement newCe2 = new CigarElement(ce.getLength() - trimLength, ce.getOperator());
		    newCigar.add(newCe2);
		    trimLength = 0;
		}
	    }
	    else if(ce.getOperator().equals(CigarOperator.INSERTION) || ce.getOperator().equals(CigarOperator.N))//In this case, we need to convert these to softclips
	    {
		CigarElement newCe = new CigarElement(ce.getLength(), CigarOperator.SOFT_CLIP);
		newCigar.add(newCe);
	    }
	    else
	    {
		newCigar.add(ce); //just add the unexpected...
                System.err.println("Warning: Unexpected CIGAR Operator: " + oldCigar.toString());
	    }
	}

	return mergeSoftClips(newCigar);
    }

    /**
     * Reversing lets the left-trim logic work inward from the end. Reversing again restores the
     * order.
     */
    protected static Cigar rightTrimCigar(Cigar cigar, int trimLength)
    {
	Cigar newCigar = reverseCigar(cigar);
	newCigar = leftTrimCigar(newCigar, trimLength);
	return reverseCigar(newCigar);
    }

    protected static Cigar reverseCigar(Cigar cigar)
    {
	Cigar newCigar = new Cigar();

	for(int i = cigar.numCigarElements() - 1; i >= 0; i--)
	    newCigar.add(cigar.getCigarElement(i));

	return newCigar;
    }

    //This cleans up excess soft clips. If two soft clips end up back to back, result is one soft clip.
    protected static Cigar mergeSoftClips(Cigar c)
    {
	CigarElement lastElement = null;
 	Cigar newCigar = new Cigar();

	for(CigarElement ce : c.getCigarElements())
	{
	    if(lastElement == null)
	    {
		lastElement = ce;
		continue;
	    }

	    if(ce.getOperator().equals(CigarOperator.SOFT_CLIP) && lastElement.getOperator().equals(CigarOperator.SOFT_CLIP)) //easy case where two S meet
	    {
		lastElement = new CigarElement(ce.getLength() + lastElement.getLength(), CigarOperator.SOFT_CLIP); //For now result is just binding the two together.
	    }
	    else
	    {
		newCigar.add(lastElement);
		lastElement = ce;
	    }
	}

	// The element held from the final iteration has not been added yet.
	newCigar.add(lastElement);

	return newCigar;
    }

    /**
     * Shortens the element by trimLength. Returns null when trimLength is at least its length; for
     * example, 10M with trimLength = 4 gives 6M.
     */
    protected static CigarElement trimCigar(CigarElement ce, int trimLength, boolean b)
    {
	int newsize = ce.getLength() - trimLength;
	if(newsize <= 0)
	    return null;
	return new CigarElement(newsize, ce.getOperator());
    }

    /**
     * Returns null once records run out. run checks hasNextAlignRecord first.
     */
    private AlignRecord getNextAlignRecord() throws Exception 
    {
        if (io.hasNextAlignRecord()) 
	    return io.getNextAlignRecord();

        return null;
    }

    /**
     * Overwrites f2. Copies in 1024-byte chunks until read reports end of stream.
     */
    private static void copyFile(File f1, File f2) throws IOException
    {
	try (FileInputStream in = new FileInputStream(f1); FileOutputStream out = new FileOutputStream(f2))
	{
	    byte[] buf = new byte[1024];
	    int len;

	    while ((len = in.read(buf)) > 0) 
	    {
		out.write(buf, 0, len);
	    }
	}
    }
}
