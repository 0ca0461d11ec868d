/*
 * Stores favorites and notes as JSON arrays of objects identified by their "phid" value, each kind
 * in its own file inside one folder of the app's internal files directory. Saving appends an
 * object unless one with the same key is already stored. Removing rewrites the array without the
 * matching objects and deletes the file once none remain. Every operation reads the whole file,
 * changes the array in memory and writes it back whole, so the files are the only shared state
 * between instances.
 */
package com.prilarex.grogetter;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Info {
	private static final String FavoritesFolder = "/GrowGetterData";
	private static final String FavoritesFile = "Favorites.json";
	private static final String NotesFile = "Notes.json";
	/**
	 * Two objects whose values under this key are equal strings count as the same entry, in both
	 * files.
	 */
	private static final String InfoKey = "phid";
	private static final String InfoTypeFavorites = "favorites";
	protected Context context;
	public Info(Context ctx) {
        context = ctx;
	}

	void saveInfo(JSONObject info, String type) {
		// Single-entry array used when no stored list exists or it is empty; for example, saving
		// {"phid":"7"} with no file writes [{"phid":"7"}].
		JSONArray newFavsArray = new JSONArray();
		newFavsArray.put(info);
		try {
			// Throws JSONException if info lacks the key, which ends the call before any file is
			// touched.
			String newValue = info.getString(InfoKey);
			String filename;
			// Any type other than "favorites", including "notes", selects the notes file.
			if (type.equals( InfoTypeFavorites )) {
				filename = FavoritesFile;
			} else {
				filename = NotesFile;
			}
			
			if (!hasFile(filename)) {
				// there is no stored file, so just save it out
				saveData(newFavsArray, filename);
			} else {
				// stored items do exist, so check those now
				JSONArray storedFavs = retrieveInfo(filename);
				// now see if it already exists
				if (storedFavs.length() > 0) {
					boolean favThere = false;
					for (int i = 0; i < storedFavs.length(); i++) {
						JSONObject tmpFav = storedFavs.getJSONObject(i);
						// A stored entry without the key throws here, and the whole save is
						// abandoned without writing.
						String storedValue = tmpFav.getString(InfoKey);
						if (storedValue != null) {
							// A match leaves the stored entry as it is and drops the new object,
							// so callers that want to overwrite must remove the old entry first.
							if (storedValue.equals(newValue)) {
								favThere = true;
								break;
							}
						}
					}

					if (!favThere) {
						storedFavs.put(info);
						saveData(storedFavs, filename);
					}
				} else {
					// stored list is empty, so just delete
					// and create new
					deleteData(filename);
					saveData(newFavsArray, filename);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	void removeInfoForKey(String newValue, String type) {
		try {
			String filename;
			if (type.equals( InfoTypeFavorites )) {
				filename = FavoritesFile;
			} else {
				filename = NotesFile;
			}
			if (hasFile(filename)) {
				// stored file is there, so look for the
				// item we want
				JSONArray storedFavs = retrieveInfo(filename);
				if (storedFavs.length() > 0) {
					JSONArray tmpFavs = new JSONArray();
					for (int i = 0; i < storedFavs.length(); i++) {
						JSONObject tmpFav = storedFavs.getJSONObject(i);
						// if we find the matching item, don't copy it over
						String storedValue = tmpFav.getString(InfoKey);
						if (storedValue != null) {
							// Exact string comparison, so "7" and "07" are different entries.
							if (!(storedValue.equals(newValue))) {
								// only add in NOT matching items
								tmpFavs.put(tmpFav);	
							}
						}
					}
					
					// if we have any left, store them
					// if we don't have any, delete the file
					if (tmpFavs.length() > 0) {
						saveData(tmpFavs, filename);
					} else {
						deleteData(filename);
					}
				} else {
					// stored list is empty, so delete it.
					deleteData(filename);
				}
			}
			
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	
	String retrieveInfoAsString(String filename) {
		String returnString;
		// A missing file gives an empty string rather than "[]", and callers pass it straight to
		// the page.
		if (!hasFile(filename)) {
			returnString =  "";
		} else {
			JSONArray tmpArray = retrieveInfo(filename);
			returnString = tmpArray.toString();
		}
		return returnString;
		
	}

	
	
	

	/**
	 * Lines are joined without separators, which works because saveData writes the array on a
	 * single line. Read or parse failures are printed and the result is null, so callers check
	 * hasFile first.
	 */
	private JSONArray retrieveInfo(String filename) {
		File path = getFilePathForFileName(filename);
		File file = new File(path, filename);
		BufferedReader fr = null;
		String json = "";
		try {
			try {
				fr = new BufferedReader(new FileReader(file));
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = fr.readLine()) != null) {
					sb.append(line);
				}
				json = sb.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
			if (fr != null) {
				try {
					fr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		JSONArray JsonFavs = null;
		try {
			JsonFavs = new JSONArray(json);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return JsonFavs;
	}

	/**
	 * The filename argument is not used: favorites and notes both live in the GrowGetterData
	 * folder under the app's internal files directory.
	 */
	private File getFilePathForFileName(String filename) {
		return new File(context.getFilesDir(), FavoritesFolder);
	}

	private boolean hasFile(String filename) {
		File path = getFilePathForFileName(filename);
		File file = new File(path, filename);
		return file.exists();
	}

	private void saveData(JSONArray data, String filename) {
		File path = getFilePathForFileName(filename);
		File file = new File(path, filename);
		file.setWritable(true, true);
		file.setReadable(true);
		try {
			// Creates the folder on the first save; FileOutputStream then truncates any existing
			// file, so the whole array replaces the old content.
			path.mkdirs();
			// getBytes uses the platform default charset.
			byte[] bytes = data.toString().getBytes();
			OutputStream os = new FileOutputStream(file);
			try {
				os.write(bytes);
			} finally {
				os.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	private void deleteData(String filename) {
		File filePath = getFilePathForFileName(filename);
		File file = new File(filePath, filename);
		// Deleting a file that does not exist only returns false here and throws nothing.
		file.delete();

	}

	
}
