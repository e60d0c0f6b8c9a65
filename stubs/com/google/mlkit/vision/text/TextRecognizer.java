/*
 * Stand-in for ML Kit's on-device TextRecognizer, which cannot run on the JVM. process() writes the
 * image to a PNG file and hands it to Debian's tesseract-ocr (`tesseract FILE stdout tsv`); its
 * blocks and lines, with their boxes, become the Text. A failed reading is a failed Task.
 */
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TextRecognizer {
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "tesseract");
        thread.setDaemon(true);
        return thread;
    });

    TextRecognizer() {
    }

    public Task<Text> process(InputImage image) {
        File file;
        try {
            // The pixels are written now, so the caller may recycle the bitmap once it has a result.
            file = writePng(image);
        } catch (Exception error) {
            return Tasks.forException(error);
        }
        return Tasks.call(executor, () -> {
            try {
                return read(file);
            } finally {
                file.delete();
            }
        });
    }

    public void close() {
        executor.shutdownNow();
    }

    private static File writePng(InputImage image) throws IOException {
        Bitmap bitmap = image.getBitmapInternal();
        if (image.getRotationDegrees() != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(image.getRotationDegrees());
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        File file = File.createTempFile("ocr-", ".png");
        try (OutputStream output = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) throw new IOException("PNG not written");
        }
        if (bitmap != image.getBitmapInternal()) bitmap.recycle();
        return file;
    }

    private static Text read(File file) throws IOException, InterruptedException {
        Process tesseract = new ProcessBuilder("tesseract", file.getPath(), "stdout", "tsv")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Columns: level page block paragraph line word left top width height confidence text.
        // Level 2 starts a block, level 4 a line with its box, level 5 is a word of that line.
        List<List<Text.Line>> blocks = new ArrayList<>();
        List<Text.Line> lines = null;
        Rect box = null;
        StringBuilder words = new StringBuilder();
        try (BufferedReader output = new BufferedReader(
                new InputStreamReader(tesseract.getInputStream(), StandardCharsets.UTF_8))) {
            String row;
            while ((row = output.readLine()) != null) {
                String[] column = row.split("\t", -1);
                if (column.length < 12 || !column[0].matches("\\d+")) continue;
                int level = Integer.parseInt(column[0]);
                if (level == 2 || level == 4) {
                    addLine(lines, words, box);
                    box = null;
                }
                if (level == 2) blocks.add(lines = new ArrayList<>());
                else if (level == 4) {
                    int left = Integer.parseInt(column[6]), top = Integer.parseInt(column[7]);
                    box = new Rect(left, top, left + Integer.parseInt(column[8]), top + Integer.parseInt(column[9]));
                } else if (level == 5 && !column[11].isBlank()) {
                    if (words.length() > 0) words.append(' ');
                    words.append(column[11].trim());
                }
            }
        }
        addLine(lines, words, box);
        if (tesseract.waitFor() != 0) throw new IOException("tesseract failed with " + tesseract.exitValue());
        List<Text.TextBlock> textBlocks = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        for (List<Text.Line> block : blocks) {
            if (block.isEmpty()) continue;
            textBlocks.add(new Text.TextBlock(block));
            for (Text.Line line : block) {
                if (text.length() > 0) text.append('\n');
                text.append(line.getText());
            }
        }
        return new Text(text.toString(), textBlocks);
    }

    private static void addLine(List<Text.Line> lines, StringBuilder words, Rect box) {
        if (lines != null && box != null && words.length() > 0) lines.add(new Text.Line(words.toString(), box));
        words.setLength(0);
    }
}
