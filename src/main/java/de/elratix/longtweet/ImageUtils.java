/*
 * Renders text into a white bitmap, writes bitmaps as PNG files, and hands those files to other
 * apps through view or send intents. MainActivity draws with drawText, stores the result in its
 * cache directory with saveBitmap, and then calls shareImage. Before starting the activity,
 * intentImage widens the permissions on the file and its folders.
 */
package de.elratix.longtweet;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {
    public static Bitmap drawText(String text,int textWidth,int textSize,final int textMargin) {
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(textSize);

        // The layout wraps the text at textWidth pixels with no extra line spacing, and its height
        // sets the bitmap height.
        StaticLayout textLayout = new StaticLayout(text, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);

        // A margin is added on each side: a textWidth of 1000 and a margin of 10 give a bitmap
        // 1020 pixels wide and 20 pixels taller than the text. RGB_565 has no alpha, so the white
        // fill below sets every pixel.
        Bitmap b = Bitmap.createBitmap(textWidth+textMargin*2, textLayout.getHeight()+textMargin*2, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(b);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        c.drawPaint(paint);
        // Saving and restoring the canvas limits the margin translation to the text drawing.
        c.save();
        c.translate(textMargin, textMargin);
        textLayout.draw(c);
        c.restore();

        return b;
    }

    public static void saveBitmap(File file,Bitmap bitmap) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The whole PNG is built in memory first and then written to the file in one call.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);

        FileOutputStream fos = new FileOutputStream(file);
        fos.write(bos.toByteArray());

        fos.flush();
        fos.close();
        bos.flush();
        bos.close();
    }

    public static void showImage(Context context,File file) {
        intentImage(context,file,Intent.ACTION_VIEW);
    }
    
    public static void shareImage(Context context,File file) {
        intentImage(context,file,Intent.ACTION_SEND);
    }
    
    public static void intentImage(Context context,File file,String intentAction) {
        // The folders get execute for all users so the path can be traversed, while their read bit
        // stays owner-only. The file itself becomes readable by everyone.
        file.getParentFile().getParentFile().setExecutable(true, false);
        file.getParentFile().setExecutable(true, false);
        file.getParentFile().getParentFile().setReadable(true, true);
        file.getParentFile().setReadable(true, true);
        file.setReadable(true, false);
        file.setExecutable(true, false);
        final String fileStr = "file://"+file.toString();

        Intent intent = new Intent();
        intent.setAction(intentAction);

        // Send carries the URI in EXTRA_STREAM, and every other action carries it as the intent
        // data.
        if (intentAction == Intent.ACTION_SEND) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(fileStr)); 
            // The MIME type comes from the text after the last dot, so "123.png" gives
            // "image/png".
            intent.setType("image/"+fileStr.substring(fileStr.lastIndexOf(".")+1));
        } else {
            intent.setDataAndType(Uri.parse(fileStr), "image/"+fileStr.substring(fileStr.lastIndexOf(".")+1));
        } 
        context.startActivity(intent);
    }
}
