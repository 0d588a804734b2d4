/*
 * Checks that FileUtil.readFile decodes UTF-8 correctly when a multibyte character crosses a read
 * boundary.
 */
package com.belmeno.mgpa.toolkit.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtilTest {

    @Test
    public void readFileKeepsACharacterAcrossTheChunkBoundary() throws Exception {
        StringBuilder text = new StringBuilder();
        // 1023 single-byte characters put the first byte of the three-byte "中" at offset 1023, so
        // a 1024-byte read ends inside that character.
        for (int i = 0; i < 1023; i++) {
            text.append('x');
        }
        text.append("中文");
        File file = File.createTempFile("fileutil", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(text.toString(), FileUtil.readFile(file.getAbsolutePath()));
    }
}
