/*
 * Expression function that returns the text of a document's current version. It resolves the id to
 * the current version and its internal file path through ContentService. It then reads the file
 * line by line with the default charset and joins the lines with "\n" only when preserveLineBreaks
 * is true. Failures are logged and rethrown as AppianException.
 */
package com.torneno.ps.plugins.textutilities;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.expression.annotations.Category;
import com.torneno.suiteapi.expression.annotations.Function;
import com.torneno.suiteapi.expression.annotations.Parameter;
import com.torneno.suiteapi.knowledge.DocumentDataType;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

@Category("category.name.TextFunctions")
public class ReadTextFileExpression {

	
	private static final Logger LOG = Logger.getLogger(ReadTextFileExpression.class);

	@Function
	public String readTextFromFile(ContentService cs, 
		@Parameter @DocumentDataType Long txtFile,
		@Parameter Boolean preserveLineBreaks) throws AppianException, IOException {
		
		StringBuffer contents = new StringBuffer();
		BufferedReader reader = null;
		FileInputStream inputStream = null;
		try {
			String filepath = cs.getInternalFilename(cs.getVersionId(txtFile, ContentConstants.VERSION_CURRENT));
			
			inputStream = new FileInputStream(filepath);
			reader = new BufferedReader(new InputStreamReader(inputStream));
			String line;

			// The first line is added without a separator, so "\n" goes only between lines. For
			// example, lines "a" and "b" give "a\nb" or "ab", no trailing break is kept, and an
			// empty file gives "".
			line = reader.readLine();
			if (line != null) {
				contents.append(line);
			}
			while ((line = reader.readLine()) != null) {
				// preserveLineBreaks is unboxed here, so a caller must pass true or false rather
				// than null.
				if (preserveLineBreaks) {
					contents.append("\n");
				}
				contents.append(line);
			}
		}catch(InvalidContentException e) {
			LOG.error(e, e);
			throw new AppianException(ErrorCode.INVALID_DOCUMENT, e.getMessage());	  
		}catch(FileNotFoundException e) {
			LOG.error(e, e);
			throw new AppianException(ErrorCode.GENERIC_ERROR, e.getMessage());	  
		}catch (IOException e) {
			LOG.error(e, e);
			throw new AppianException(ErrorCode.GENERIC_ERROR, e.getMessage());	  
		}finally {
			// Close the streams
			if (reader != null) {
				// Closing the reader also closes the underlying stream.
				reader.close();
			}
			if (inputStream != null) {
				inputStream.close();
			}
		}

		return contents.toString();
		
	}
}
