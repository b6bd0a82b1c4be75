package com.melsania.videoeditor;

public class StringUtils {

	// Returns the index just past the last occurrence of pattern in text, or 0 if there is none.
	public static int indexOf(String text, String pattern) {
		// Every start position is tried and later matches overwrite earlier ones, so the last
		// match wins. An empty pattern throws at charAt(0) when text is non-empty.
		int finalresultIndex=0;		for (int i=0;i<text.length();i++){
			if (text.charAt(i)!=pattern.charAt(0))
				continue;
			String stringFormed="";
			// looping text
			int j = i;
			for (int k=0;k<pattern.length();k++) {
                            // A match that runs off the end of text throws in charAt before j
                            // advances; catching it leaves stringFormed short, so it fails the
                            // test below.
                            try {
				if (text.charAt(j) == pattern.charAt(k)) {
                                    stringFormed += text.charAt(j);
				}
				j++;
                            }
                            catch(Exception e) {
                            }
			}
            if(stringFormed.equals(pattern)) {
            	// j is one past the match, so "/a/b.mp3" with "/" gives 3.
            	finalresultIndex=j;
            }
		}
		return finalresultIndex;
	     
	}

	// Returns the part between the last firstChar and the last lastChar, e.g. a file name without folder and extension.
	public static String substringBetween(String videoPaths ,String firstChar, String lastChar) {
		// "/sdcard/VEditor/clip.mp4" gives substring(16, 20), which is "clip". If no "." follows
		// the last "/", the name runs to the end, so "/sdcard/VEditor/clip" gives "clip".
		int start = indexOf(videoPaths,firstChar), end = lastIndexOf(videoPaths,lastChar);
		String subStr = videoPaths.substring(start, end > start ? end : videoPaths.length());
		return subStr;
	
	}

	// Returns the start index of the last occurrence of pattern in text, or 0 if there is none.
	public static int lastIndexOf(String text, String pattern) {
		int finalresultIndex = 0;
		for (int i=0;i<text.length();i++){
			if (text.charAt(i)!=pattern.charAt(0))
				continue;
			String stringFormed="";
			// looping text
			int j = i;
			for (int k=0;k<pattern.length();k++) {
                            try {
				if (text.charAt(j) == pattern.charAt(k)) {
                                    stringFormed += text.charAt(j);
				}
				j++;
                            }
                            catch(Exception e) {
                            }
			}
            if(stringFormed.equals(pattern)) {
            	// Gives the match's start, so "." in "a.b.mp3" gives 3.
            	finalresultIndex=j-pattern.length();
            	
            }
		}
		return finalresultIndex;
	}
	 
}
