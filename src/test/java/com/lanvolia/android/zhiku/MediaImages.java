package com.lanvolia.android.zhiku;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The device's media store of pictures, for the host: Robolectric has no MediaStore provider. Pictures the run takes
 * (JPEG files on the SD card) are listed here as the system's gallery would list them, newest first.
 */
public class MediaImages extends ContentProvider {
	private static final List<Object[]> ROWS = new ArrayList<>();

	/** Takes a picture into an album (a folder on the SD card) and puts it in the media store; returns its path. */
	public static String take(String album, String name) {
		try {
			File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/" + album);
			dir.mkdirs();
			File file = new File(dir, name);
			BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(new Color(name.hashCode() & 0xffffff));
			g.fillRect(0, 0, 64, 48);
			g.dispose();
			ImageIO.write(image, "jpg", file);
			ContentValues v = new ContentValues();
			v.put(MediaStore.Images.Media.BUCKET_ID, album.hashCode() + "");
			v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, album);
			v.put(MediaStore.Images.Media.DATA, file.getPath());
			v.put(MediaStore.Images.Media.SIZE, file.length());
			v.put(MediaStore.Images.Media.DATE_MODIFIED, ROWS.size() + 1);
			Robolectric.setupContentProvider(MediaImages.class, MediaStore.AUTHORITY)
					.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
			return file.getPath();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Empties the media store (between tests). */
	public static void clear() {
		ROWS.clear();
	}

	private static final String[] COLUMNS = {MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
			MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE,
			MediaStore.Images.Media.DATE_MODIFIED};

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues v) {
		Object[] row = {ROWS.size() + 1, v.get(COLUMNS[1]), v.get(COLUMNS[2]), v.get(COLUMNS[3]), v.get(COLUMNS[4]),
				v.get(COLUMNS[5])};
		ROWS.add(row);
		return Uri.withAppendedPath(uri, row[0].toString());
	}

	/** The rows with the asked columns, newest first (the only order the app asks for). */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		String[] cols = projection != null ? projection : COLUMNS;
		MatrixCursor c = new MatrixCursor(cols);
		for (int i = ROWS.size() - 1; i >= 0; i--) {
			Object[] out = new Object[cols.length];
			for (int j = 0; j < cols.length; j++) {
				out[j] = ROWS.get(i)[java.util.Arrays.asList(COLUMNS).indexOf(cols[j])];
			}
			c.addRow(out);
		}
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
