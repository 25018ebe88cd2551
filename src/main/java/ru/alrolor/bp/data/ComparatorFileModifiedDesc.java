package ru.alrolor.bp.data;

import java.io.File;
import java.util.Comparator;

public class ComparatorFileModifiedDesc implements Comparator<File>
{

	// Compares the '_'-separated date parts of the file names, newest first
	@Override
	public int compare(File object1, File object2)
	{
		// Expects at least seven '_'-separated parts; fewer throws ArrayIndexOutOfBoundsException.
		String[] parts1 = object1.getName().split("_");

		// Pads one-digit parts 2 and 3, so "5" becomes "05" and sorts after "12" is avoided.
		if (parts1[2].length() == 1)
		{
			parts1[2] = "0" + parts1[2];
		}
		if (parts1[3].length() == 1)
		{
			parts1[3] = "0" + parts1[3];
		}

		String[] parts2 = object2.getName().split("_");

		if (parts2[2].length() == 1)
		{
			parts2[2] = "0" + parts2[2];
		}
		if (parts2[3].length() == 1)
		{
			parts2[3] = "0" + parts2[3];
		}

		// The second name's parts compared with the first's, so newer names come first.
		return (parts2[0] + parts2[1] + parts2[2] + parts2[3] + parts2[4]
				+ parts2[5] + parts2[6]).compareTo(parts1[0] + parts1[1]
				+ parts1[2] + parts1[3] + parts1[4] + parts1[5] + parts1[6]);
	}
}
