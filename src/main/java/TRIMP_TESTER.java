import java.io.File;

//This class is basically just for testing some things out.

public class TRIMP_TESTER
{
    public static void main(String[] args) throws Exception
    {
	// Relative paths resolve against the working directory.
	File inputFile = new File("test/B12_453/hg19_remap.bam");
	File outputFile = new File("test/B12_453/hg19_remap_trimmed.bam");
	File referenceFile = new File("/Users/user/references/human_hg19.fa");
	File bedFile = new File("test/target_regions.bed");

	// 25 and 25 match the default thresholds.
	TRIMP trimp = new TRIMP(inputFile, outputFile, referenceFile, bedFile, 25, 25);

	trimp.run();
    }
}
