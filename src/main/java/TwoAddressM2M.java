import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Scanner;

public class TwoAddressM2M {
	static long[] program = new long[2000];
	static int[] data = new int[4000];
	static int[] input = new int[1000];
	static short programPtr=0;
	/**
	 * Address 0 is ZERO, so declared variables start at 1.
	 */
	static short dataPtr=1;
	static short inputPtr=0;
	static int IP=0;
	static short tos=2000;
	static short SP=3999;
	static short INPUT=3998;
	static short OUTPUT=3997;
	static int ZERO=0;
	static int lineNum=0;

	/**
	 * Opcodes are indices into this array and must match the case numbers in interpreter. LI and
	 * ADDI must stay 0 and 1, since only those use the immediate format.
	 */
	static String[] operations = {"LI","ADDI","ADD","SUB","MUL","DIV","REM","GET","PUT","GOTO","BEQZ","BNEZ","BGEZ",
			"BLTZ","JNS","JR","READ","PRNT","STOP"};
	static Hashtable<String,Short> variables = new Hashtable<>();
	static Hashtable<String,Short> labels = new Hashtable<>();
	static ArrayList<String[]> codes_ori = new ArrayList<>();
	static ArrayList<String[]> codes = new ArrayList<>();
	static Hashtable<String,Integer> opcodes = new Hashtable<>();
	static ArrayList<String[]> decls = new ArrayList<>();




	static void initialize() {
		data[SP]=tos;

		variables.put("SP",SP);
		variables.put("ZERO",(short)0);
		variables.put("INPUT",INPUT);
		variables.put("OUTPUT",OUTPUT);

		for (int i=0; i<operations.length; i++) {
			opcodes.put(operations[i],i);
		}
	}

	/**
	 * Collapses runs of spaces and tabs into single tabs and cuts the line at //. A lone / is
	 * reported and dropped. The line comes back without leading or trailing tabs.
	 */
	static String scanner (String st) {
		String ln = new String();
		int len = st.length();
		int i = 0;
		boolean comment = false;
		boolean begining = true;

		while (i<len && !comment) {
			//Skip redundant whitespaces
			while ((i<len) && (st.charAt(i)==' ' || st.charAt(i)=='\t')) {
				i++;
			}
			//Not add whitespace at the beginning of the lines, nor again after a dropped /
			if (!begining && !ln.endsWith("\t")) {
				ln += '\t';
			}
			if (begining) {
				begining = false;
			}
			//Build an element until a whitespace
			while ((i<len) && (st.charAt(i)!=' ') && (st.charAt(i)!='\t')) {
				if (st.charAt(i)!='/') {
					ln += st.charAt(i++);
				}
				else {
					if ((i < len-1) && st.charAt(i+1)=='/') {
						comment = true;
						break;
					}
					else {
						System.out.println("Syntax error at line " + lineNum + ": " + "Missing /");
						i++;
						break;
					}
				}
			}
		}
		return ln.trim();
	}

	static void loader(String filename) {

		try {
			File myObj = new File(filename);
			Scanner myReader = new Scanner(myObj);
			int stage = 0;
			while (myReader.hasNextLine()) {
				String rowline = myReader.nextLine();
				lineNum++;
				String line = scanner(rowline);
				if (line.isEmpty()) {
					continue;				//skip empty and comment lines
				}

				// The file has three sections separated by END lines: declarations, code, then one
				// input value per line.
				if (stage == 0) {
					if (!line.equals("END")) {		//variable declaration section
						String[] arrline = line.split("\\s");
						String varName = arrline[0];
						variables.put(varName, dataPtr);

						int varType =  Integer.parseInt(arrline[1]);
						decls.add(arrline);
						dataPtr += varType;
						continue;
					}
					else {
						stage++;	//If END, go to the next section
						// Values are filled in a second pass so that a scalar can be initialised
						// with the address of any declared variable, including a later one. The
						// pass restarts at 1 to walk the same addresses assigned above.
						dataPtr = 1;
						for(String[] obj:decls) {
							int varType = Integer.parseInt(obj[1]);
							if (varType == 1) {
								int varValue;
								if (obj.length >= 3) {
									try {
										varValue = Integer.parseInt(obj[2]);
									}
									catch (NumberFormatException e) {
										varValue = variables.get(obj[2]);
									}	
									data[dataPtr++] = varValue;
								}
								else
									data[dataPtr++] = 0;
							}
							else {
								// Array initial values are padded with zeros up to the declared
								// size, and extra values are ignored.
								for (int i=0; i<varType; i++) {
									if (2+i < obj.length)
										data[dataPtr++] = Integer.parseInt(obj[2+i]);
									else
										data[dataPtr++] = 0;
								}
							}
						}

						continue;
					}
				}

				if (stage == 1) {
					//If this is not END
					if (!line.equals("END")) {
						String[] arrline = line.split("\\s");
						//If there is a label
						if (arrline[0].charAt(arrline[0].length()-1) == ':') {
							// programPtr counts expanded instructions, so a label refers to a
							// position in codes, not to a source line. A label alone on its line
							// names the next instruction.
							labels.put (arrline[0].substring(0,arrline[0].length()-1), programPtr);
							for (int i=0; i<arrline.length-1; i++) {
								arrline[i] = arrline[i+1];
							}
							arrline[arrline.length-1] = "";
							if (arrline[0].isEmpty())
								continue;
						}
						codes_ori.add(arrline);
						String opName = arrline[0];
						//Translations
						if (opName.equals("MOVE")) {
							// MOVE goes through ZERO (data[0]): ZERO takes the source value, dest
							// is cleared and then added to, and ZERO is reset to 0. Every
							// expansion must leave ZERO at 0 because the others rely on it.
							codes.add(new String[]{"ADD", "ZERO",arrline[2]});
							programPtr++;

							codes.add(new String[]{"LI", arrline[1], "0"});
							programPtr++;

							codes.add(new String[]{"ADD", arrline[1], "ZERO"});
							programPtr++;

							codes.add(new String[]{"LI", "ZERO", "0"});
							programPtr++;
							continue;
						}
						if (opName.equals("NEG")) {
							codes.add(new String[]{"SUB", "ZERO",arrline[1]});
							programPtr++;

							codes.add(new String[]{"LI", arrline[1], "0"});
							programPtr++;

							codes.add(new String[]{"ADD", arrline[1], "ZERO"});
							programPtr++;

							codes.add(new String[]{"LI", "ZERO", "0"});
							programPtr++;
							continue;
						}
						if (opName.equals("POP")) {
							codes.add(new String[]{"GET", arrline[1], "SP"});
							programPtr++;

							codes.add(new String[]{"ADDI", "SP", "-1"});
							programPtr++;
							continue;	
						}
						if (opName.equals("PUSH")) {
							// The stack grows upward from tos, and data[SP] holds the address of
							// the top element. PUSH raises it before storing, and POP reads before
							// lowering it.
							codes.add(new String[]{"ADDI", "SP", "1"});
							programPtr++;
							
							codes.add(new String[]{"PUT", arrline[1], "SP"});
							programPtr++;						
							continue;
						}
						//Add the instruction to codes. Essentially same as codes_ori
						codes.add(arrline);
						programPtr++;
						continue;
					}
					else {
						stage++;
						programPtr = 0;
						for(String[] obj:codes) {  	//Convert the code into binary instructions
							String opName = obj[0];
							int opcode = opcodes.get(opName);
							int preDest = 0;
							short dest = 0;
							if (!opName.equals("GOTO") && !opName.equals("JNS") && !opName.equals("JR") &&
									!opName.equals("STOP") && !opName.equals("READ") && !opName.equals("PRNT")) {
								if ((obj[1].charAt(0))!='$')
									dest = variables.get(obj[1]);
								else {
									preDest=1;
									// A $ prefix is an offset from the stack pointer held in
									// data[SP], added at run time. With data[SP]=2003, "$-1"
									// addresses 2002. The offset must fit in a short.
									dest = Short.parseShort(obj[1].substring(1));
								}
							}
							//Find opn
							int preOpn = 0;
							short opn = 0;
							if (opName.equals("LI")|| opName.equals("ADDI")) {
								short imm = Short.parseShort(obj[2]);
								// LI and ADDI pack opcode at bit 34, preDest at 33, dest at 17 and
								// a 16-bit immediate at 0, leaving bit 16 clear. A negative
								// immediate is stored as its low 16 bits, e.g. -5 as 65531, and
								// the interpreter casts it back to short.
								program[programPtr++] = (long)opcode*(long)Math.pow(2, 34)+
										(long)preDest*(long)Math.pow(2, 33)+
										(long)(dest&0xffff)*(long)Math.pow(2, 17)+
										(imm&0xffff);

							}
							else {
								if (opName.equals("JR") || opName.equals("STOP")
										|| opName.equals("READ") || opName.equals("PRNT")   )
									;
								else if (opName.equals("GOTO") || opName.equals("JNS"))
									opn = labels.get(obj[1]);
								else if (opName.equals("BEQZ") || opName.equals("BNEZ") || opName.equals("BGEZ") || opName.equals("BLTZ")) 
									opn = labels.get(obj[2]);

								else {
									if ((obj[2].charAt(0))!='$')
										opn = variables.get(obj[2]);
									else {
										preOpn=1;
										opn = Short.parseShort(obj[2].substring(1));
									}
								}
								// Other instructions pack opcode at 34, preDest at 33, dest at 17,
								// preOpn at 16 and opn at 0. For ADD x y with x at 1 and y at 2
								// this is 2*2^34 + 1*2^17 + 2 = 34359869442.
								program[programPtr++] = (long)opcode*(long)Math.pow(2, 34)+
										(long)preDest*(long)Math.pow(2, 33)+
										(long)(dest&0xffff)*(long)Math.pow(2, 17)+
										(long)preOpn*(long)Math.pow(2, 16)+
										(opn&0xffff);

							}

						}

						continue;
					}
				}

				//stage==2: Input values
				else {			//Read the input
					int inValue = Integer.parseInt(line);
					input[inputPtr++] = inValue;
				}
			} 
			myReader.close();
			// Rewound so that READ starts from the first input value.
			inputPtr=0;
		} catch (FileNotFoundException e) {
			System.out.println("An error occurred.");
			e.printStackTrace();
			System.exit(1);
		}
	}

	/*
	 * Each instruction is a long made of opcode, preDest, dest, preOpn and opn
	 * (LI and ADDI carry an immediate in place of preOpn and opn).
	 * A set pre flag makes the address relative to data[SP].
	 * The system stack is implemented using data.
	 * Instructions are executed until STOP.
	 */
	static void interpreter() {

		boolean stop = false;
		long instr = 0;
		int opcode=0;
		int preOpn=0;
		short opn=0;
		int preDest=0;
		short dest=0;
		short imm = 0;

		while(!stop) {		
			instr = program[IP++];
			//Take out the opcode
			opcode = (int) (instr>>34);

			if (opcode!=0 && opcode!=1) {
				//Take out the opn
				opn = (short) (instr&0xFFFF);
				//Move over to read preOpn and use it to update opn
				instr = instr >> 16;
				preOpn = (int)(instr&1);
				instr = instr >> 1;
				if (preOpn == 1)
					opn = (short) (opn+data[SP]);
			}
			else {
				imm = (short) (instr&0xFFFF);
				instr = instr >> 17;
			}
			//Take out the dest
			dest = (short) (instr&0xFFFF);
			instr = instr >> 16;
			preDest = (int)(instr&1);
			if (preDest == 1)
				dest = (short) (dest+data[SP]);

			//Execute the instruction
			switch(opcode) {
			case 0: //LI
				data[dest] = imm;
				break;
			case 1: //ADDI
				data[dest] = data[dest]+imm;
				break;
			case 2: //ADD
				data[dest] = data[dest]+ data[opn];
				break;
			case 3: //SUB
				data[dest] = data[dest]- data[opn];
				break;
			case 4: //MUL
				data[dest] = data[dest]* data[opn];
				break;
			case 5: //DIV
				data[dest] = data[dest]/ data[opn]; 
				break;
			case 6: //REM
				data[dest] = data[dest]% data[opn];
				break;
			case 7: //GET
				data[dest] = data[data[opn]]; 
				break;
			case 8: //PUT
				data[data[opn]] = data[dest];
				break;	
			case 9: //GOTO
				IP=opn; 
				break;
			case 10: //BEQZ
				if (data[dest]==0)
					IP=opn; 
				break;
			case 11: //BNEZ
				if (data[dest]!=0)
					IP=opn;  
				break;
			case 12: //BGEZ
				if (data[dest]>=0)
					IP=opn; 
				break;
			case 13: //BLTZ
				if (data[dest]<0)
					IP=opn;  
				break;
			case 14: //JNS
				// IP already points past this instruction, so the saved return address is the next
				// instruction.
				data[SP]++;
				data[data[SP]]=IP;
				IP=opn;  
				break;
			case 15: //JR
				IP=data[data[SP]];
				data[SP]--;
				break;
			case 16: //READ
				data[INPUT] = input[inputPtr++];
				break;
			case 17: //PRNT
				System.out.println(data[OUTPUT]);
				break;
			case 18: //STOP
				stop=true;
				break;
			}
		}
	}

	public static void main(String[] args) {
		// Must run before loader, which looks up SP, ZERO, INPUT, OUTPUT and the opcodes.
		initialize();
		Scanner in = new Scanner(System.in);
		System.out.print("Enter the program file name: ");
		String filename = in.next();
		in.close();
		loader(filename);
		interpreter();
	}
}
