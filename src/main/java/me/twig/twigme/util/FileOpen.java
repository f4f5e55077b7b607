package me.twig.twigme.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import me.twig.twigme.R;

public class FileOpen  {

	 
    public static void openFile(Context context, File url) throws IOException {
        // Create URI
         Uri uri = FileProvider.getUriForFile(
                context,
                "me.twig.twigme.SwiggyInnovation.provider",
                url);
 
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Check what kind of file you are trying to open, by comparing the url with extensions.
        // When the if condition is matched, the correct intent (mime) type is set,
        // so Android knows what application to use to open the file
        if (url.toString().toUpperCase().contains(".DOC") || url.toString().toUpperCase().contains(".DOCX")) {
            // Word document
            intent.setDataAndType(uri, "application/msword");                    
        } else if(url.toString().toUpperCase().contains(".PDF")) {
            // PDF file
            intent.setDataAndType(uri, "application/pdf");                
        } else if(url.toString().toUpperCase().contains(".PPT") || url.toString().toUpperCase().contains(".PPTX")) {
            // Powerpoint file
            intent.setDataAndType(uri, "application/vnd.ms-powerpoint");              
        } else if(url.toString().toUpperCase().contains(".XLS") || url.toString().toUpperCase().contains(".XLSX")) {
            // Excel file
            intent.setDataAndType(uri, "application/vnd.ms-excel");                    
        } else if(url.toString().toUpperCase().contains(".ZIP") || url.toString().toUpperCase().contains(".RAR")) {
            // ZIP or RAR archive
            intent.setDataAndType(uri, "application/zip");                    
        } else if(url.toString().toUpperCase().contains(".RTF")) {
            // RTF file
            intent.setDataAndType(uri, "application/rtf");                
        } else if(url.toString().toUpperCase().contains(".WAV") || url.toString().toUpperCase().contains(".MP3")) {
            // WAV audio file
            intent.setDataAndType(uri, "audio/x-wav");                    
        } else if(url.toString().toUpperCase().contains(".GIF")) {
            // GIF file
            intent.setDataAndType(uri, "image/gif");                
        } else if(url.toString().toUpperCase().contains(".JPG") || url.toString().toUpperCase().contains(".JPEG") || url.toString().toUpperCase().contains(".PNG")) {
            // JPG file
            intent.setDataAndType(uri, "image/jpeg");                    
        } else if(url.toString().toUpperCase().contains(".TXT")) {
            // Text file
            intent.setDataAndType(uri, "text/plain");
        } else if(url.toString().toUpperCase().contains(".3GP") || url.toString().toUpperCase().contains(".MPG") ||
                url.toString().toUpperCase().contains(".MPEG") || url.toString().toUpperCase().contains(".MPE") || url.toString().toUpperCase().contains(".MP4") 
                || url.toString().toUpperCase().contains(".AVI")) {
            // Video files
            intent.setDataAndType(uri, "video/*");
        } else {
            //unknown extension: Android will show all applications installed on the device
            //so the user can choose which application to use
            intent.setDataAndType(uri, "*/*");
        }
 
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e) {
			Toast.makeText(context, context.getResources().getString(R.string.noAppToOpenFile), Toast.LENGTH_SHORT).show();
		}
    }
}
