import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test runs the program in its own JVM, as a user does: the program file's name goes to
 * standard input and standard output is read back. The class keeps its state in static fields,
 * so every run needs a fresh JVM.
 */
class TwoAddressM2MTest {
	static final String PROMPT = "Enter the program file name: ";

	@TempDir
	Path dir;

	/** Runs the program on the named file and returns its standard output and standard error. */
	String[] start(String filename) throws Exception {
		Path out = dir.resolve("out.txt"), err = dir.resolve("err.txt");
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", "target/classes", "TwoAddressM2M")
				.redirectOutput(out.toFile()).redirectError(err.toFile()).start();
		p.getOutputStream().write((filename + "\n").getBytes(StandardCharsets.UTF_8));
		p.getOutputStream().close();
		boolean ended = p.waitFor(30, TimeUnit.SECONDS);
		p.destroyForcibly();
		assertTrue(ended, "the run did not end");
		return new String[] {Files.readString(out), Files.readString(err)};
	}

	/** Writes the source into a program file, runs it and returns what follows the prompt. */
	String run(String source) throws Exception {
		Path file = dir.resolve("program.m2m");
		Files.writeString(file, source);
		String[] result = start(file.toString());
		assertEquals("", result[1]);
		assertTrue(result[0].startsWith(PROMPT), result[0]);
		return result[0].substring(PROMPT.length());
	}

	@Test
	void runsAProgramFileUntilStop() throws Exception {
		assertEquals("1\n2\n", run("""
				END
				LI OUTPUT 1
				PRNT
				LI OUTPUT 2
				PRNT
				STOP
				PRNT
				END
				"""));
	}

	@Test
	void declarationsTakeNumbersAddressesAndPadding() throws Exception {
		// a at 1, p at 2, z at 3, arr at 4..6, b at 7..8, c at 9
		assertEquals("7\n4\n0\n4\n0\n0\n1\n2\n9\n", run("""
				a 1 7
				p 1 arr
				z 1
				arr 3 4
				b 2 1 2 3
				c 1 9
				END
				MOVE OUTPUT a
				PRNT
				MOVE OUTPUT p
				PRNT
				MOVE OUTPUT z
				PRNT
				top: GET OUTPUT p
				PRNT
				ADDI p 1
				MOVE z p
				ADDI z -9
				BNEZ z top
				MOVE OUTPUT c
				PRNT
				STOP
				END
				"""));
	}

	@Test
	void arithmetic() throws Exception {
		assertEquals("17\n13\n17\n-68\n-13\n2\n", run("""
				x 1
				y 1
				d 1
				END
				LI x 20
				ADDI x -3
				MOVE OUTPUT x
				PRNT
				LI y -4
				LI d 5
				ADD x y
				MOVE OUTPUT x
				PRNT
				SUB x y
				MOVE OUTPUT x
				PRNT
				MUL x y
				MOVE OUTPUT x
				PRNT
				DIV x d
				MOVE OUTPUT x
				PRNT
				LI x 17
				REM x d
				MOVE OUTPUT x
				PRNT
				STOP
				END
				"""));
	}

	@Test
	void getAndPutGoThroughAPointer() throws Exception {
		assertEquals("42\n42\n", run("""
				arr 3
				p 1 arr
				q 1 arr
				v 1 42
				END
				ADDI p 2
				PUT v p
				ADDI q 2
				GET OUTPUT q
				PRNT
				LI OUTPUT 0
				GET OUTPUT p
				PRNT
				STOP
				END
				"""));
	}

	@Test
	void branchesAndLabelsOnExpandedLines() throws Exception {
		// top follows a PUSH and is on a MOVE line, end follows a MOVE: each names an expanded
		// instruction, not a source line. show stands alone and names the next line's PRNT.
		assertEquals("-1\n0\n1\n", run("""
				n 1 -1
				t 1
				END
				PUSH n
				GOTO top
				STOP
				top: MOVE t n
				ADDI t -2
				BEQZ t end
				BLTZ n neg
				BNEZ n pos
				BGEZ n zer
				end: STOP
				neg: LI OUTPUT -1
				GOTO show
				zer: LI OUTPUT 0
				GOTO show
				pos: LI OUTPUT 1
				show:
				PRNT
				ADDI n 1
				GOTO top
				END
				"""));
	}

	@Test
	void recursiveSubroutineUsesTheStack() throws Exception {
		// fact takes its argument at $-1, below the return address, and leaves n! in r.
		assertEquals("120\n5\n2000\n", run("""
				r 1
				k 1
				a 1
				END
				LI k 5
				PUSH k
				JNS fact
				POP a
				MOVE OUTPUT r
				PRNT
				MOVE OUTPUT a
				PRNT
				MOVE OUTPUT SP
				PRNT
				STOP
				fact: MOVE k $-1
				ADDI k -1
				BGEZ k rec
				LI r 1
				JR
				rec: PUSH k
				JNS fact
				POP k
				MOVE k $-1
				MUL r k
				JR
				END
				"""));
	}

	@Test
	void moveAndNegLeaveZeroAtZero() throws Exception {
		assertEquals("-3\n3\n0\n", run("""
				a 1 5
				b 1 -3
				END
				MOVE a b
				NEG b
				MOVE OUTPUT a
				PRNT
				MOVE OUTPUT b
				PRNT
				LI OUTPUT 0
				ADD OUTPUT ZERO
				PRNT
				STOP
				END
				"""));
	}

	@Test
	void readTakesTheInputSectionInOrder() throws Exception {
		assertEquals("4\n-2\n7\n", run("""
				END
				READ
				MOVE OUTPUT INPUT
				PRNT
				READ
				MOVE OUTPUT INPUT
				PRNT
				READ
				MOVE OUTPUT INPUT
				PRNT
				STOP
				END
				4
				-2
				7
				"""));
	}

	@Test
	void commentsBlankLinesWhitespaceAndALoneSlash() throws Exception {
		assertEquals("Syntax error at line 5: Missing /\nSyntax error at line 7: Missing /\n"
				+ "Syntax error at line 7: Missing /\n2\n10\n", run("""
				// header

				x  \t 1 \t5   // a value
				END   // declarations end
				\t  LI  OUTPUT\t2 /
				\tPRNT
				/ ADD OUTPUT / x
				READ
				ADD OUTPUT INPUT
				PRNT

				STOP
				END  // code ends
				  3 \t// an input value
				"""));
	}

	@Test
	void aMissingFileIsReportedAndTheRunEnds() throws Exception {
		String[] result = start(dir.resolve("missing.m2m").toString());
		assertEquals(PROMPT + "An error occurred.\n", result[0]);
		assertTrue(result[1].contains("FileNotFoundException"), result[1]);
		assertFalse(result[1].contains("interpreter"), result[1]);
	}
}
