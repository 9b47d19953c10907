/*
 * Turns four or six command-line arguments into input, output, reference and BED files plus
 * optional minimum region and overlap lengths, then builds a TRIMP and runs it.
 */
import java.io.File;

public class TRIMP_RUNNER
{
    public static void main(String[] args) throws Exception {
	
	// Any other count prints usage and exits with status 0.
	if(args.length != 4 && args.length != 6)
	{
	    System.err.println(TRIMP.getVersion());
	    System.err.println("Required 4 or 6 parameters: input-bam output-bam reference-fasta bed-regions [Min_length_region_to_consider] [Min_length_overlap_to_trim]");
	    System.exit(0);
	}

	File inputFile = new File(args[0]);
	File outputFile = new File(args[1]);
	File referenceFile = new File(args[2]);
	File bedFile = new File(args[3]);
	// Four-argument runs keep these defaults, equal to TRIMP's own field defaults.
	int min_region = 25;
	int min_overlap = 25;

	if(args.length == 6)
	{
	    min_region = Integer.parseInt(args[4]);
	    min_overlap = Integer.parseInt(args[5]);
	}

	TRIMP trimp = new TRIMP(inputFile, outputFile, referenceFile, bedFile, min_region, min_overlap);

	trimp.run();
    }
}
