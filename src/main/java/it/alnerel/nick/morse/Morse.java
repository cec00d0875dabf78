/*
 * Translates text to Morse using a table of lowercase letters, digits and space. Letter codes are
 * joined with no separator, and characters missing from the table are copied unchanged.
 */
package it.alnerel.nick.morse;

import java.util.HashMap;
import java.util.Locale;

public class Morse {

	private HashMap<Character, String> hm = new HashMap<Character, String>();

	public Morse() {
		hm.put('a', "•-");
		hm.put('b', "-•••");
		hm.put('c', "-•-•");
		hm.put('d', "-••");
		hm.put('e', "•");
		hm.put('f', "••-•");
		hm.put('g', "--•");
		hm.put('h', "••••");
		hm.put('i', "••");
		hm.put('j', "•---");
		hm.put('k', "-•-");
		hm.put('l', "•-••");
		hm.put('m', "--");
		hm.put('n', "-•");
		hm.put('o', "---");
		hm.put('p', "•--•");
		hm.put('q', "--•-");
		hm.put('r', "•-•");
		hm.put('s', "•••");
		hm.put('t', "-");
		hm.put('u', "••-");
		hm.put('v', "•••-");
		hm.put('w', "•--");
		hm.put('x', "-••-");
		hm.put('y', "-•--");
		hm.put('z', "--••");
		hm.put(' ', " ");
		hm.put('1', "•----");
		hm.put('2', "••---");
		hm.put('3', "•••--");
		hm.put('4', "••••-");
		hm.put('5', "•••••");
		hm.put('6', "-••••");
		hm.put('7', "--•••");
		hm.put('8', "---••");
		hm.put('9', "----•");
		hm.put('0', "-----");

	}

	public String getMorseCode(String word) {
		String morse = "";
		// Lowercasing with the root locale gives the same result on every device locale. Example:
		// "Sos 1" becomes "•••---••• •----", the space passing through as a space.
		String s = word.toLowerCase(Locale.ROOT);
		for (int i = 0; i < s.length(); i++) {
			if (hm.get(s.charAt(i)) == null)
				morse += s.charAt(i);
			else
				morse += hm.get(s.charAt(i));
		}
		return morse;
	}

}
