/*
 * Splits a cell reference into digits and letters and turns them into zero-based indices: the row
 * is the number minus 1, and the column reads one to three letters as base 26 with A as 0.
 */
package com.torneno.ps.exceltools.test;

public class TestCharacter
{
	public static void main( String[] args )
	{
		String name = "AAA1";
		String col = "";
		String row = "";
		
		while( name.length() > 0 )
		{
			char a = name.charAt(0);
			name = name.substring(1);
			// Digits belong to the row, everything else to the column
			try
			{
				Integer.parseInt(a + "");
				row += a;
			}
			catch (NumberFormatException ex)
			{
				col += a;
			}
		}
		int rowi = Integer.parseInt( row ) - 1;
		int colsi;
    	col = col.toUpperCase();
    	if (col.length() == 1)
    		colsi = col.charAt(0)  - 65;
    	else if (col.length() == 2)
    	{
    		colsi = col.charAt(0)  - 65;
    		colsi = colsi + 1;
    		colsi = col.charAt(1)  - 65 + colsi * 26;
    	}
    	else
    	{
    		// For AAA: 0, then 1, then 0 + 1×26 = 26, then 27, then 0 + 27×26 = 702.
    		colsi = col.charAt(0)  - 65;
    		colsi = colsi + 1;
    		colsi = col.charAt(1)  - 65 + colsi * 26;
    		colsi = colsi + 1;
    		colsi = col.charAt(2)  - 65 + colsi * 26;
    	}
        System.out.println("Row: " + row + " column : " + col);
        System.out.println("Row: " + rowi + " column : " + colsi);
	}
}
