/*
 * Parses the text of a type 4 function into a tree of items once, then interprets that tree on
 * each call against a growable operand stack of doubles with a type tag per slot. The constructor
 * skips to the first '{' and parse builds nested Item arrays. execute resets the stack, pushes the
 * inputs, runs the tree and copies the topmost entries to the outputs. Procedures are never
 * pushed: run remembers the last two it has seen, and if/ifelse consume them. execute is
 * synchronized because every call on one instance shares the stack fields.
 */
package com.solvalio.android.pdfViewer.function;

import com.solvalio.android.pdf.PDFException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The PostScript calculator of type 4 functions: numbers, booleans, procedures for if/ifelse
 * and the arithmetic, relational, boolean, bitwise and stack operators.
 */
class PostScriptCalculator {
	private static final String[] OPERATORS = { "abs", "add", "atan", "ceiling", "cos", "cvi", "cvr", "div", "exp",
			"floor", "idiv", "ln", "log", "mod", "mul", "neg", "round", "sin", "sqrt", "sub", "truncate", "and",
			"bitshift", "eq", "false", "ge", "gt", "le", "lt", "ne", "not", "or", "true", "xor", "if", "ifelse",
			"copy", "dup", "exch", "index", "pop", "roll" };

	/**
	 * Type tags stored in types[] beside each stack value; INT and BOOL decide whether arithmetic
	 * and bitwise results keep their kind.
	 */
	private static final byte REAL = 0, INT = 1, BOOL = 2;

	/** One element of a procedure: a number, an operator or a nested procedure */
	private static class Item {
		/**
		 * op indexes OPERATORS, or is -1 for a number or a procedure; proc is non-null only for a
		 * nested procedure.
		 */
		int op = -1;
		double value;
		boolean isInt;
		Item[] proc;
	}

	private final Item[] program;

	// the operand stack
	private double[] values = new double[100];
	private byte[] types = new byte[100];
	private int sp;

	PostScriptCalculator(String code) throws PDFException {
		// pos is a one-element array so that the recursive parse calls share and advance one
		// cursor.
		int[] pos = { code.indexOf('{') };
		if (pos[0] < 0)
			throw new PDFException("Type 4 function without a procedure.");
		pos[0]++;
		program = parse(code, pos);
	}

	/**
	 * Reads items up to the matching '}', which it consumes; a nested '{' recurses with the same
	 * cursor. Reaching the end of the text first throws, so an unbalanced program fails here
	 * rather than at run time.
	 */
	private static Item[] parse(String s, int[] pos) throws PDFException {
		List<Item> items = new ArrayList<Item>();
		while (pos[0] < s.length()) {
			char c = s.charAt(pos[0]);
			if (c == '{') {
				pos[0]++;
				Item item = new Item();
				item.proc = parse(s, pos);
				items.add(item);
			} else if (c == '}') {
				pos[0]++;
				return items.toArray(new Item[0]);
			} else if (c == '%') {
				while (pos[0] < s.length() && s.charAt(pos[0]) != '\n' && s.charAt(pos[0]) != '\r')
					pos[0]++;
			} else if (Character.isWhitespace(c)) {
				pos[0]++;
			} else {
				int start = pos[0];
				// A token ends at a brace, a percent sign or one of these whitespace characters.
				// For example, '0.5}' yields the token '0.5' and leaves '}' to close the
				// procedure.
				while (pos[0] < s.length() && "{}% \t\r\n\f\0".indexOf(s.charAt(pos[0])) < 0)
					pos[0]++;
				items.add(token(s.substring(start, pos[0])));
			}
		}
		throw new PDFException("Unterminated procedure in type 4 function.");
	}

	private static Item token(String t) throws PDFException {
		Item item = new Item();
		// Operator names are looked up first; anything else must parse as a double. A token with
		// no '.', 'e' or 'E' is tagged as an integer, so '3' is INT while '3.0' and '3e0' are
		// REAL.
		item.op = Arrays.asList(OPERATORS).indexOf(t);
		if (item.op < 0) {
			try {
				item.value = Double.parseDouble(t);
			} catch (NumberFormatException e) {
				throw new PDFException("Unknown operator in type 4 function: " + t);
			}
			item.isInt = t.indexOf('.') < 0 && t.indexOf('e') < 0 && t.indexOf('E') < 0;
		}
		return item;
	}

	/** Runs the program with the inputs on the stack; the top of the stack gives the outputs */
	synchronized void execute(float[] in, float[] out) throws PDFException {
		sp = 0;
		// The inputs arrive already clipped to the domain and are always tagged REAL.
		for (float v : in)
			push(v, REAL);
		try {
			run(program);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new PDFException("Stack error in type 4 function.");
		}
		if (sp < out.length)
			throw new PDFException("Type 4 function left too few results.");
		// The outputs are the topmost out.length values in stack order: with a stack of a b c and
		// two outputs, out = {b, c}. Anything below them is ignored.
		for (int i = 0; i < out.length; i++)
			out[i] = (float) values[sp - out.length + i];
	}

	private void push(double v, byte type) {
		// Both arrays grow together by doubling, so types[] always has the same length as
		// values[].
		if (sp == values.length) {
			values = Arrays.copyOf(values, sp * 2);
			types = Arrays.copyOf(types, sp * 2);
		}
		values[sp] = v;
		types[sp++] = type;
	}

	private void pushBool(boolean b) {
		push(b ? 1 : 0, BOOL);
	}

	/** Pushes a result that stays an integer when both operands were */
	private void pushNum(double v, boolean ints) {
		// The result is INT only when the operands were INT, the result is whole and it fits in an
		// int. For example, 3 4 mul is INT 12, but a product past Integer.MAX_VALUE becomes REAL.
		push(v, ints && v == Math.rint(v) && Math.abs(v) <= Integer.MAX_VALUE ? INT : REAL);
	}

	private double pop() {
		return values[--sp];
	}

	private long popInt() {
		// The long cast truncates toward zero; booleans read as 0 or 1.
		return (long) values[--sp];
	}

	private void run(Item[] proc) throws PDFException {
		// pending1 is the most recent procedure and pending2 the one before it; a third procedure
		// shifts the oldest out. For '{A} {B} ifelse', pending2 = A (the true branch) and pending1
		// = B (the false branch).
		Item[] pending1 = null, pending2 = null;
		for (Item item : proc) {
			if (item.proc != null) {
				pending2 = pending1;
				pending1 = item.proc;
				continue;
			}
			if (item.op < 0) {
				push(item.value, item.isInt ? INT : REAL);
				continue;
			}
			String op = OPERATORS[item.op];
			if (op.equals("if")) {
				// Any non-zero value counts as true, so either a number or a boolean works as the
				// condition.
				if (pop() != 0)
					run(pending1);
				pending1 = null;
			} else if (op.equals("ifelse")) {
				run(pop() != 0 ? pending2 : pending1);
				pending1 = pending2 = null;
			} else {
				operate(op);
			}
		}
	}

	private void operate(String op) throws PDFException {
		double a, b;
		boolean ints;
		switch (op) {
		case "abs": ints = types[sp - 1] == INT; pushNum(Math.abs(pop()), ints); break;
		case "neg": ints = types[sp - 1] == INT; pushNum(-pop(), ints); break;
		case "add": case "sub": case "mul":
			ints = types[sp - 1] == INT && types[sp - 2] == INT;
			b = pop();
			a = pop();
			pushNum(op.equals("add") ? a + b : op.equals("sub") ? a - b : a * b, ints);
			break;
		// Division by zero pushes 0 instead of an infinity or NaN. div always yields REAL, even
		// for 4 2 div.
		case "div": b = pop(); a = pop(); push(b == 0 ? 0 : a / b, REAL); break;
		// Both operands are truncated to integers. Java's / and % round toward zero, so -7 2 idiv
		// is -3 and -7 2 mod is -1.
		case "idiv": { long y = popInt(), x = popInt(); push(y == 0 ? 0 : x / y, INT); break; }
		case "mod": { long y = popInt(), x = popInt(); push(y == 0 ? 0 : x % y, INT); break; }
		case "atan": {
			b = pop();
			a = pop();
			// The result is in degrees within [0, 360). For example, 1 -1 atan gives 135, and -1 1
			// atan gives -45 + 360 = 315.
			double d = Math.toDegrees(Math.atan2(a, b));
			push(d < 0 ? d + 360 : d, REAL);
			break;
		}
		case "ceiling": ints = types[sp - 1] == INT; pushNum(Math.ceil(pop()), ints); break;
		case "floor": ints = types[sp - 1] == INT; pushNum(Math.floor(pop()), ints); break;
		// Halves round upward: 2.5 gives 3 and -2.5 gives -2.
		case "round": ints = types[sp - 1] == INT; pushNum(Math.floor(pop() + 0.5), ints); break;
		case "truncate": ints = types[sp - 1] == INT; a = pop(); pushNum(a < 0 ? Math.ceil(a) : Math.floor(a), ints); break;
		// Angles are taken in degrees and converted to radians for Math.
		case "cos": push(Math.cos(Math.toRadians(pop())), REAL); break;
		case "sin": push(Math.sin(Math.toRadians(pop())), REAL); break;
		case "sqrt": push(Math.sqrt(pop()), REAL); break;
		case "exp": b = pop(); a = pop(); push(Math.pow(a, b), REAL); break;
		case "ln": push(Math.log(pop()), REAL); break;
		case "log": push(Math.log10(pop()), REAL); break;
		case "cvi": a = pop(); push(a < 0 ? Math.ceil(a) : Math.floor(a), INT); break;
		case "cvr": push(pop(), REAL); break;
		case "true": pushBool(true); break;
		case "false": pushBool(false); break;
		case "eq": b = pop(); a = pop(); pushBool(a == b); break;
		case "ne": b = pop(); a = pop(); pushBool(a != b); break;
		case "ge": b = pop(); a = pop(); pushBool(a >= b); break;
		case "gt": b = pop(); a = pop(); pushBool(a > b); break;
		case "le": b = pop(); a = pop(); pushBool(a <= b); break;
		case "lt": b = pop(); a = pop(); pushBool(a < b); break;
		case "not":
			// On a BOOL this is a logical not; on anything else it is a bitwise complement, so 5
			// not is -6.
			if (types[sp - 1] == BOOL)
				pushBool(pop() == 0);
			else
				push(~popInt(), INT);
			break;
		case "and": case "or": case "xor": {
			// Only the top operand's tag decides the result type: BOOL if it was BOOL, otherwise
			// INT.
			boolean bool = types[sp - 1] == BOOL;
			long y = popInt(), x = popInt();
			long r = op.equals("and") ? x & y : op.equals("or") ? x | y : x ^ y;
			push(r, bool ? BOOL : INT);
			break;
		}
		// A positive s shifts left and a negative s shifts right arithmetically. The result is cut
		// to 32 bits, so 1 31 bitshift is Integer.MIN_VALUE.
		case "bitshift": { long s = popInt(), x = popInt(); push((int) (s >= 0 ? x << s : x >> -s), INT); break; }
		case "pop": sp--; break;
		case "dup": push(values[sp - 1], types[sp - 1]); break;
		case "exch": {
			a = values[sp - 1];
			byte t = types[sp - 1];
			values[sp - 1] = values[sp - 2];
			types[sp - 1] = types[sp - 2];
			values[sp - 2] = a;
			types[sp - 2] = t;
			break;
		}
		// After n is popped, this copies the entry n below the top, so 0 index duplicates the top.
		case "index": { int n = (int) popInt(); push(values[sp - 1 - n], types[sp - 1 - n]); break; }
		case "copy": {
			int n = (int) popInt();
			int start = sp - n;
			for (int i = 0; i < n; i++)
				push(values[start + i], types[start + i]);
			break;
		}
		case "roll": {
			// n j roll rotates the top n entries by j toward the top. j is normalised to 0..n-1,
			// so a negative j rotates the other way. For example, a b c with 3 1 roll becomes c a
			// b, and with 3 -1 roll becomes b c a.
			int j = (int) popInt(), n = (int) popInt();
			if (n > 0) {
				j = ((j % n) + n) % n;
				double[] v = Arrays.copyOfRange(values, sp - n, sp);
				byte[] t = Arrays.copyOfRange(types, sp - n, sp);
				for (int i = 0; i < n; i++) {
					values[sp - n + (i + j) % n] = v[i];
					types[sp - n + (i + j) % n] = t[i];
				}
			}
			break;
		}
		default:
			throw new PDFException("Unknown operator in type 4 function: " + op);
		}
	}
}
