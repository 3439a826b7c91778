/*
 * Builds a bounded Portuguese text report about a file. summarize always starts with the name,
 * size and SHA-256, then reads up to the first 64 KB and picks one of three views: a UTF-8 text
 * excerpt, a listing of a ZIP container with a few short text excerpts, or a hex signature
 * followed by printable ASCII runs. read limits how many bytes are taken from a stream, decode
 * decides whether bytes count as text, and strings pulls out printable runs.
 */
package com.branono.codex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

final class FileAnalysis {
    /**
     * The file is streamed in 64 KB blocks, so large files are hashed without loading them whole.
     */
    static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65536];
        try (InputStream input = new FileInputStream(file)) {
            int count;
            while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        StringBuilder output = new StringBuilder();
        for (byte value : digest.digest()) output.append(String.format(Locale.ROOT, "%02x", value & 255));
        return output.toString();
    }

    static String summarize(File file, String displayName) throws Exception {
        StringBuilder result = new StringBuilder();
        result.append("Arquivo: ").append(displayName).append("\nTamanho: ").append(file.length())
                .append(" bytes\nSHA-256: ").append(hash(file)).append("\n");
        // read closes this stream itself, so no try-with-resources is needed here.
        byte[] head = read(new FileInputStream(file), 65536);
        String text = decode(head);
        // The text view returns early, without the closing note or the 24,000-character cap; its
        // excerpt is at most 12,000 characters.
        if (text != null) {
            result.append("Trecho de texto UTF-8 (até 12 mil caracteres):\n")
                    .append(text.substring(0, Math.min(12_000, text.length())));
            // head holds at most 65536 bytes, so any larger file gets the partial-read note.
            if (file.length() > head.length) result.append("\n[Arquivo maior; leitura parcial.]");
            return result.toString();
        }
        // ZIP local headers begin with the bytes "PK", and APK and IPA files are ZIP containers.
        if (head.length >= 4 && head[0] == 'P' && head[1] == 'K') {
            result.append("Contêiner ZIP/APK/IPA. Inspeção estática, nomes de entradas e trechos limitados.\n");
            try (ZipFile zip = new ZipFile(file)) {
                int shown = 0, textual = 0;
                Enumeration<? extends ZipEntry> entries = zip.entries();
                // Listing stops after 160 entries or once the report reaches 20,000 characters.
                // The check runs before each entry, so one entry's excerpt can push past the
                // limit.
                while (entries.hasMoreElements() && shown < 160 && result.length() < 20_000) {
                    ZipEntry entry = entries.nextElement();
                    shown++;
                    result.append(entry.getName()).append(" · ").append(entry.getSize()).append(" bytes\n");
                    String lower = entry.getName().toLowerCase(Locale.ROOT);
                    // At most four text excerpts are taken, each from the first 5000 bytes of an
                    // entry whose name has a text-like extension, and each cut to 2500 characters.
                    if (!entry.isDirectory() && textual < 4 && (lower.matches(".*\\.(json|xml|plist|txt|js|cs|java|kt|lua|py|smali|gradle|properties)$"))) {
                        byte[] sample = read(zip.getInputStream(entry), 5000);
                        String value = decode(sample);
                        if (value != null) {
                            textual++;
                            result.append("[Trecho de ").append(entry.getName()).append("]\n")
                                    .append(value.substring(0, Math.min(2500, value.length()))).append("\n");
                        } else if (lower.endsWith("xml") || lower.endsWith("plist")) {
                            result.append("[Metadados binários: ").append(strings(sample, 900)).append("]\n");
                        }
                    }
                }
                // Entries still left mean one of the limits ended the listing.
                if (entries.hasMoreElements()) result.append("[Listagem limitada às primeiras entradas.]\n");
            } catch (ZipException error) {
                // Only ZipException is turned into report text; other I/O errors propagate to the
                // caller.
                result.append("O contêiner não pôde ser listado: ").append(error.getMessage());
            }
        } else {
            result.append("Assinatura hexadecimal (32 bytes): ");
            for (int index = 0; index < Math.min(32, head.length); index++) result.append(String.format(Locale.ROOT, "%02x ", head[index] & 255));
            result.append("\nStrings ASCII encontradas nos primeiros 64 KB (até 6 mil caracteres):\n").append(strings(head, 6000));
        }
        result.append("\n[Análise parcial do conteúdo. Evite conclusões sobre partes não examinadas.]");
        // A final cap of 24,000 characters covers the ZIP and binary views.
        return result.substring(0, Math.min(24_000, result.length()));
    }

    // Reads at most limit bytes and closes the stream.
    private static byte[] read(InputStream input, int limit) throws Exception {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            // Each read asks for min(4096, bytes still allowed), so the result never exceeds
            // limit. With limit 5000, the reads request 4096 and then 904 bytes.
            while (output.size() < limit && (count = source.read(buffer, 0, Math.min(buffer.length, limit - output.size()))) != -1) {
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    /**
     * Returns null for malformed UTF-8, for any NUL, or for more than five control characters
     * other than CR, LF and tab. A multi-byte character cut at the end of the sample is left out,
     * since samples end where the read limit falls.
     */
    private static String decode(byte[] value) {
        try {
            CharBuffer text = CharBuffer.allocate(value.length);
            if (StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(value), text, false).isError()) return null;
            text.flip();
            int unusual = 0;
            for (int index = 0; index < text.length(); index++) {
                char item = text.charAt(index);
                if (item == 0) return null;
                if (item < 32 && item != '\r' && item != '\n' && item != '\t') unusual++;
            }
            return unusual <= 5 ? text.toString() : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String strings(byte[] value, int limit) {
        StringBuilder result = new StringBuilder(), item = new StringBuilder();
        // The loop runs once past the end with a zero byte as a terminator, so a run at the very
        // end is still flushed. Bytes "abcdef", NUL, "ab" give "abcdef\n", because "ab" is shorter
        // than five.
        for (int index = 0; index <= value.length && result.length() < limit; index++) {
            int current = index < value.length ? value[index] & 255 : 0;
            if (current >= 32 && current <= 126) item.append((char) current);
            else {
                if (item.length() >= 5) result.append(item).append("\n");
                item.setLength(0);
            }
        }
        // A whole run can be appended after the length check, so the result is cut back to limit.
        return result.substring(0, Math.min(limit, result.length()));
    }
}
