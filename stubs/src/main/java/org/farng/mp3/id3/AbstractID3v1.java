// Stand-in for jid3lib's org.farng.mp3.id3.AbstractID3v1 (ID3v1 and v1.1 tags): called members only.
package org.farng.mp3.id3;

import java.nio.charset.StandardCharsets;

/**
 * The fields of an ID3v1 tag (the last 128 bytes of the file, starting with "TAG").
 */
public class AbstractID3v1
{
	// the genres of the ID3v1 specification
	private static final String[] GENRES = {"Blues", "Classic Rock", "Country", "Dance", "Disco", "Funk", "Grunge", "Hip-Hop", "Jazz", "Metal",
		"New Age", "Oldies", "Other", "Pop", "R&B", "Rap", "Reggae", "Rock", "Techno", "Industrial", "Alternative", "Ska", "Death Metal", "Pranks",
		"Soundtrack", "Euro-Techno", "Ambient", "Trip-Hop", "Vocal", "Jazz+Funk", "Fusion", "Trance", "Classical", "Instrumental", "Acid", "House",
		"Game", "Sound Clip", "Gospel", "Noise", "AlternRock", "Bass", "Soul", "Punk", "Space", "Meditative", "Instrumental Pop", "Instrumental Rock",
		"Ethnic", "Gothic", "Darkwave", "Techno-Industrial", "Electronic", "Pop-Folk", "Eurodance", "Dream", "Southern Rock", "Comedy", "Cult",
		"Gangsta", "Top 40", "Christian Rap", "Pop/Funk", "Jungle", "Native American", "Cabaret", "New Wave", "Psychadelic", "Rave", "Showtunes",
		"Trailer", "Lo-Fi", "Tribal", "Acid Punk", "Acid Jazz", "Polka", "Retro", "Musical", "Rock & Roll", "Hard Rock"};

	private String songTitle;
	private String leadArtist;
	private String albumTitle;
	private String yearReleased;
	private String songComment;
	private String songGenre;
	private String trackNumberOnAlbum;

	public AbstractID3v1(byte[] tag)
	{
		songTitle = field(tag, 3, 30);
		leadArtist = field(tag, 33, 30);
		albumTitle = field(tag, 63, 30);
		yearReleased = field(tag, 93, 4);
		// v1.1: a zero byte and the track number end the comment field
		boolean v11 = tag[125] == 0 && tag[126] != 0;
		songComment = field(tag, 97, v11 ? 28 : 30);
		trackNumberOnAlbum = v11 ? Integer.toString(tag[126] & 0xff) : "";
		int genre = tag[127] & 0xff;
		// Codes from 80 up give an empty genre in this stub, while jid3lib's genre table also
		// names the Winamp extensions above 79.
		songGenre = genre < GENRES.length ? GENRES[genre] : "";
	}

	private static String field(byte[] tag, int o, int len)
	{
		int end = o;
		while (end < o + len && tag[end] != 0)
			end++;
		return new String(tag, o, end - o, StandardCharsets.ISO_8859_1).trim();
	}

	public String getSongTitle()
	{
		return songTitle;
	}

	public String getLeadArtist()
	{
		return leadArtist;
	}

	public String getAlbumTitle()
	{
		return albumTitle;
	}

	public String getYearReleased()
	{
		return yearReleased;
	}

	public String getSongComment()
	{
		return songComment;
	}

	public String getSongGenre()
	{
		return songGenre;
	}

	public String getTrackNumberOnAlbum()
	{
		return trackNumberOnAlbum;
	}
}
