import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Child process of the landavio.util.ProcessPool demo ("java PPTest"). It answers each line read
 * on stdin with one line on stdout: the number of lines it has handled and the line itself. It
 * ends after answering "shutdown", or at the end of its input.
 */
public class PPTest {
	public static void main(String[] args) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "US-ASCII"));
		int count = 0;
		String line;
		while ((line = in.readLine()) != null) {
			count++;
			System.out.println("PPTest " + count + ": " + line);
			System.out.flush();
			if (line.equals("shutdown"))
				break;
		}
	}
}
