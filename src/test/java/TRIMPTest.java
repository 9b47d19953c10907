/*
 * Builds a small BAM, FASTA and BED in a temporary folder and checks the trimmer against them. It
 * runs the program either inside this JVM, capturing what it prints and reading back the output
 * BAM, or as a separate java process, reading its exit code and stderr. makeInput returns the
 * files in the argument order the program takes: input BAM, output BAM, FASTA, BED. It also calls
 * the CIGAR-trimming and amplicon-choosing methods directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import net.sf.samtools.Cigar;
import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMFileWriter;
import net.sf.samtools.SAMFileWriterFactory;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMSequenceRecord;
import net.sf.samtools.TextCigarCodec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import variant.utils.io.BED.BEDLine;

public class TRIMPTest
{
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so every test builds its own
     * input.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    //Amplicons A chr1:101-160 and B chr1:141-200 overlap; C is chr2:51-110. Each read is name, chromosome, start, CIGAR.
    private static final String[][] READS = {
	{"r2", "chr1", "131", "50M"},     //30 bases on A, 40 on B
	{"r1", "chr1", "91", "50M"},      //10 bases before A
	{"r3", "chr1", "171", "50M"},     //20 bases past B
	{"r6", "chr1", "500", "30M"},     //on no amplicon
	{"r4", "chr2", "41", "20M5I30M"}, //10 bases before C
	{"r5", "chr2", "101", "5S20M"}};  //10 bases on C: 16 percent of it

    /**
     * READS is not in coordinate order; the expected output lists reads by position.
     */
    private File[] makeInput() throws Exception
    {
	File fasta = tmp.newFile("ref.fa");
	// chr1 gets 1000 bases and chr2 500, matching the header below; SAMRecordIO throws when the
	// BAM's sequences differ from the reference's.
	Files.writeString(fasta.toPath(), ">chr1\n" + "ACGT".repeat(250) + "\n>chr2\n" + "ACGT".repeat(125) + "\n");
	File bed = tmp.newFile("regions.bed");
	// BED coordinates count from 0 with the end excluded, so 100 to 160 becomes A at chr1:101-160.
	// The track line yields a null item.
	Files.writeString(bed.toPath(), "track name=amplicons\nchr1\t100\t160\tA\nchr1\t140\t200\tB\nchr2\t50\t110\tC\n");

	SAMFileHeader header = new SAMFileHeader();
	header.addSequence(new SAMSequenceRecord("chr1", 1000));
	header.addSequence(new SAMSequenceRecord("chr2", 500));
	File bam = tmp.newFile("in.bam");
	SAMFileWriter writer = new SAMFileWriterFactory().makeBAMWriter(header, true, bam);
	for(String[] read : READS)
	{
	    SAMRecord rec = new SAMRecord(header);
	    rec.setReadName(read[0]);
	    rec.setReferenceName(read[1]);
	    rec.setAlignmentStart(Integer.parseInt(read[2]));
	    rec.setCigarString(read[3]);
	    rec.setMappingQuality(60);
	    // The read length counts soft clips and insertions, so 20M5I30M needs 55 bases and 5S20M
	    // needs 25.
	    rec.setReadString("A".repeat(rec.getCigar().getReadLength()));
	    rec.setBaseQualityString("I".repeat(rec.getCigar().getReadLength()));
	    writer.addAlignment(rec);
	}
	writer.close();

	// out.bam is only a path here; the program creates the file.
	return new File[] {bam, tmp.getRoot().toPath().resolve("out.bam").toFile(), fasta, bed};
    }

    //Runs the program in this JVM and returns what it printed; the output BAM's reads as "name start CIGAR".
    private String runTrim(File[] files, List<String> reads, String... thresholds) throws Exception
    {
	List<String> args = new ArrayList<String>();
	for(File f : files)
	    args.add(f.getPath());
	// Without thresholds there are four arguments and the program uses its defaults; two
	// thresholds make six.
	for(String t : thresholds)
	    args.add(t);

	PrintStream stdout = System.out;
	ByteArrayOutputStream printed = new ByteArrayOutputStream();
	// The finally block puts stdout back even when main throws, so later tests still print
	// normally.
	System.setOut(new PrintStream(printed, true));
	try
	{
	    TRIMP_RUNNER.main(args.toArray(new String[0]));
	}
	finally
	{
	    System.setOut(stdout);
	}

	SAMFileReader reader = new SAMFileReader(files[1]);
	for(SAMRecord rec : reader)
	    reads.add(rec.getReadName() + " " + rec.getReferenceName() + ":" + rec.getAlignmentStart() + " " + rec.getCigarString());
	reader.close();

	return printed.toString();
    }

    /**
     * Starts a separate JVM on the same classpath so its exit code and stderr can be checked.
     * waitFor runs before returning, so exitValue is ready.
     */
    private Process start(String... args) throws Exception
    {
	List<String> command = new ArrayList<String>();
	command.add(System.getProperty("java.home") + "/bin/java");
	command.add("-cp");
	command.add(System.getProperty("java.class.path"));
	command.add("TRIMP_RUNNER");
	for(String a : args)
	    command.add(a);

	Process p = new ProcessBuilder(command).start();
	p.waitFor();
	return p;
    }

    @Test
    public void trimsWithDefaultThresholds() throws Exception
    {
	List<String> reads = new ArrayList<String>();
	String printed = runTrim(makeInput(), reads);

	// r2 (chr1:131-180) shares 30 bases with A and 40 with B. B wins, so 10 bases are cut to reach
	// 141. r4 spans 41-90 on the reference because the 5I takes none, so 10 bases are cut to reach
	// C at 51.
	assertEquals(List.of("r1 chr1:101 10S40M", "r2 chr1:141 10S40M", "r3 chr1:171 30M20S", "r6 chr1:500 30M",
			     "r4 chr2:51 10S10M5I30M", "r5 chr2:101 5S20M"), reads);
	assertTrue(printed, printed.contains("Total reads\t6\n"));
	// The reference spans are 50+50+50+30+50+20 = 250.
	assertTrue(printed, printed.contains("Total reference bases covered by reads\t250\n"));
	assertTrue(printed, printed.contains("Total reads left trimmed\t3\n"));
	assertTrue(printed, printed.contains("Total reads right trimmed\t1\n"));
	// Left trims are r1, r2 and r4, 10 bases each, so 30/3 gives 10.00; averaging over all six
	// reads would give 5.
	assertTrue(printed, printed.contains("Average (mean) number of left bases trimmed per read\t 10.00\n"));
    }

    @Test
    public void trimsWithGivenThresholds() throws Exception
    {
	File[] files = makeInput();
	List<String> reads = new ArrayList<String>();
	runTrim(files, reads, "10", "10");
	// r5 shares 10 bases with C, whose length is 160-101... here 110-51 = 59, so 10*100/59 gives
	// 16 percent. It is trimmed here but not with the defaults.
	assertTrue(reads.toString(), reads.contains("r5 chr2:101 5S10M10S"));

	//Amplicons of 59 bases are shorter than a minimum of 60: nothing is trimmed.
	reads.clear();
	String printed = runTrim(files, reads, "60", "10");
	assertTrue(reads.toString(), reads.contains("r1 chr1:91 50M"));
	assertTrue(printed, printed.contains("Total bases trimmed\t0\t"));
    }

    @Test
    public void wrongArgumentCountPrintsUsage() throws Exception
    {
	// Two arguments are neither 4 nor 6; the process still exits with 0.
	Process p = start("in.bam", "out.bam");
	String err = new String(p.getErrorStream().readAllBytes());

	assertEquals(0, p.exitValue());
	assertTrue(err, err.startsWith(TRIMP.getVersion() + "\n"));
	assertTrue(err, err.contains("Required 4 or 6 parameters"));
    }

    @Test
    public void unreadableInputIsCopiedToOutput() throws Exception
    {
	File[] files = makeInput();
	// Overwriting the BAM with text makes reading fail. The output must then be a byte-for-byte
	// copy of the input.
	Files.writeString(files[0].toPath(), "not a bam\n");
	Process p = start(files[0].getPath(), files[1].getPath(), files[2].getPath(), files[3].getPath());
	String err = new String(p.getErrorStream().readAllBytes());

	assertEquals(0, p.exitValue());
	assertTrue(err, err.contains("Trim Failure"));
	assertArrayEquals(Files.readAllBytes(files[0].toPath()), Files.readAllBytes(files[1].toPath()));
    }

    private static String trim(String cigar, int left, int right)
    {
	Cigar c = TextCigarCodec.getSingleton().decode(cigar);
	// The left trim runs first, and the right trim works on its result.
	return TRIMP.rightTrimCigar(TRIMP.leftTrimCigar(c, left), right).toString();
    }

    @Test
    public void trimsCigars()
    {
	assertEquals("10S40M", trim("50M", 10, 0));
	assertEquals("25S25M", trim("20M5D30M", 30, 0)); //the deletion counts on the reference only
	// 20M takes 20 reference bases and the deletion 2 more. The 3 deleted bases left over stay,
	// while only the 20 read bases are clipped.
	assertEquals("20S3D30M", trim("20M5D30M", 22, 0));
	// 10M plus 10 of the 40M make the 20 reference bases. The 5 inserted bases lie inside, so 25
	// read bases are clipped.
	assertEquals("25S30M", trim("10M5I40M", 20, 0)); //the insertion becomes clipped
	assertEquals("15S35M", trim("5S45M", 10, 0)); //merged with the soft clip there
	// The hard clip stays outermost, with the new soft clip inside it.
	assertEquals("3H10S40M", trim("3H50M", 10, 0));
	assertEquals("35M15S", trim("45M5S", 0, 10));
	assertEquals("5S30M15S", trim("50M", 5, 15));
    }

    @Test
    public void choosesTheMostOverlappingAmplicon()
    {
	// The map is ordered by GenomicRegionCompare, and its values are left null.
	TreeMap<GenomicRegion, BEDLine> bedmap = new TreeMap<GenomicRegion, BEDLine>(new GenomicRegionCompare());
	GenomicRegion a = new GenomicRegion("chr1", 101, 160);
	GenomicRegion b = new GenomicRegion("chr1", 141, 200);
	GenomicRegion c = new GenomicRegion("chr2", 101, 160);
	bedmap.put(a, null);
	bedmap.put(b, null);
	bedmap.put(c, null);

	GenomicRegion read = new GenomicRegion("chr1", 131, 180);
	// a shares 131-160 (30 bases) and b shares 141-180 (40 bases), so b wins. The list keeps map
	// order.
	assertEquals(List.of(a, b), TRIMP.getOverlappingAmplicons(read, bedmap));
	assertEquals(b, TRIMP.getMostOverlappingAmplicon(read, TRIMP.getOverlappingAmplicons(read, bedmap)));

	//Equal scores keep the first.
	read = new GenomicRegion("chr1", 141, 160);
	// Both share 20 bases, and both amplicons are 59 long.
	assertEquals(a, TRIMP.getMostOverlappingAmplicon(read, TRIMP.getOverlappingAmplicons(read, bedmap)));

	//A read ending one base before an amplicon, or on another chromosome, overlaps none.
	assertEquals(List.of(), TRIMP.getOverlappingAmplicons(new GenomicRegion("chr1", 50, 100), bedmap));
	assertNull(TRIMP.getMostOverlappingAmplicon(new GenomicRegion("chr3", 101, 160), new ArrayList<GenomicRegion>(List.of(a))));

	//The example of getOverlapPercent: 51 shared bases over an amplicon of length 150.
	assertEquals(34, TRIMP.getOverlapPercent(new GenomicRegion("chr1", 100, 200), new GenomicRegion("chr1", 150, 300)));
    }
}
