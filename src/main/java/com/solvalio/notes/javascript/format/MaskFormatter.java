/*
 * Formats a value by walking a mask one character at a time and drawing from the value in step.
 * 'A', '9' and 'X' take the next letter, digit or letter-or-digit, and drop any input in between.
 * '?' takes any single character. '*' appends the rest of the value. '<', '>' and '=' set the case
 * for later characters, and the case setting is kept on the instance between calls. '\\' escapes
 * the next mask character, and any other mask character is copied as is.
 */
package com.solvalio.notes.javascript.format;

public class MaskFormatter {
	private String mask;
	//-1 for lower, 0 for unchanged, and 1 for upper
	private int caseMode;
	
	public MaskFormatter(String mask){
		this.mask = mask;
	}

	private char applyCase(char c) {
		switch(caseMode){
		case -1:
			c = Character.toLowerCase(c);
			break;
		case 1:
			c = Character.toUpperCase(c);
			break;
		default:
			break;
		}
		
		return c;
	}
	
	public String applyMask(String value){
		StringBuffer formatted = new StringBuffer();
		
		//Start at the beginning of the mask and value
		int index = 0;
		// The loop stops when either the mask or the value runs out, so trailing literals are
		// dropped; for example, mask "999-" with "123" gives "123".
		for(int i = 0; i < mask.length() && index < value.length(); i++){
			switch(mask.charAt(i)){
				case 'A':
					// Characters that don't match are skipped; for example, mask "A" with "1b"
					// gives "b".
					while(index < value.length()){
						if(Character.isLetter(value.charAt(index))){
							formatted.append(applyCase(value.charAt(index)));
							index++;
							break;
						} else {
							index++;
						}
					}
					break;
				case '9':
					while(index < value.length()){
						if(Character.isDigit(value.charAt(index))){
							formatted.append(applyCase(value.charAt(index)));
							index++;
							break;
						} else {
							index++;
						}
					}
					break;
				case 'X':
					while(index < value.length()){
						if(Character.isLetterOrDigit(value.charAt(index))){
							formatted.append(applyCase(value.charAt(index)));
							index++;
							break;
						} else {
							index++;
						}
					}
					break;
				case '?':
					formatted.append(value.charAt(index));
					index++;
					break;
				case '*':
					formatted.append(value.substring(index));
					index = value.length() - 1;
					break;
				case '<':
					caseMode = -1;
					break;
				case '>':
					caseMode = 1;
					break;
				case '=':
					caseMode = 0;
					break;
				case '\\':
					formatted.append(mask.charAt(++i));
					break;
				default:
					formatted.append(mask.charAt(i));
			}
		}
		
		return formatted.toString();
	}
}
