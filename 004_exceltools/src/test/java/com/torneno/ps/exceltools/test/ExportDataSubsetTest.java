/*
 * Unit test checking that formatFilenameForExcel swaps special characters in a filename for
 * underscores.
 */
package com.torneno.ps.exceltools.test;

import com.torneno.ps.exceltools.util.ExcelHelperUtils;

import org.junit.Assert;
import org.junit.Test;

public class ExportDataSubsetTest
{
    /**
     * The characters < [ * ? : " ) / > | each become "_"; ' % @ and dots are kept.
     */
    String filename = "this fi'lena<me.has[ch*ar?ac:ters\")which/should%be@repla>ced.tx|t";
    /**
     * The adjacent quote and parenthesis give two underscores here, so runs of replaced characters
     * are not merged into one.
     */
    String expected = "this fi'lena_me.has_ch_ar_ac_ters__which_should%be@repla_ced.tx_t";

    @Test
    public void filenameTest()
    {
        Assert.assertEquals(ExcelHelperUtils.formatFilenameForExcel(filename), expected);
    }
}
