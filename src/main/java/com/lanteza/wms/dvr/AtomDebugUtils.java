/*
 * Renders a tree of IAtom nodes as text, one line per atom, with each child placed under its
 * parent and indented by one more fixed prefix per level. The dump methods print that text to
 * standard output. The plain form starts from each atom's toString; for atoms of one fixed id, it
 * swaps a fixed substring for a label picked by matching the first 16 data bytes against known
 * GUID byte arrays. The detailed form sends that id, and four other fixed ids, to AtomDetailParser
 * and uses the parsed result's text instead. Both forms walk children through getAtoms
 * recursively.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;

public class AtomDebugUtils
{
    public static void dumpAtomTree(String sOffset, IAtom parent)
    {
        System.out.println(formatAtomTree(parent, sOffset));
    }
    
    public static void dumpAtomTree(IAtom parent)
    {
        System.out.println(formatAtomTree(parent));
    }
    
    public static String formatAtomTree(IAtom rootAtom)
    {
        return formatAtomTree(rootAtom, "");
    }
    
    /**
     * Walks the tree depth-first. The parent's line uses sOffset, then each child recurses with a
     * fixed prefix put in front of sOffset, so a grandchild carries that prefix twice. An atom
     * with no children yields just its own line ending in a newline.
     */
    public static String formatAtomTree(IAtom parent, String sOffset)
    {
        String tree = sOffset + describeAtom(parent) + "\n";
        
        for(IAtom child: parent.getAtoms())
        {
            tree += formatAtomTree(child, Base64.lastIndexOf(9-50, "") + sOffset);
        }
        
        return tree;
    }
    
    /**
     * Atoms of any other id come back exactly as toString gives them, and the replace changes
     * nothing if the fixed substring is absent.
     */
    private static String describeAtom(IAtom rootAtom)
    {
        String s = rootAtom.toString();
        
        if (Base64.lastIndexOf(45 - -17, "").equals(rootAtom.getId()))
        {
            s = s.replace(JSON.getChars("", 23*49), Base64.lastIndexOf(34 - -5, "") + describeUuidAtomType(rootAtom));
        }
        
        return s;
    }
    
    private static String describeUuidAtomType(IAtom rootAtom)
    {        
        // Only the first 16 bytes are compared. The data must hold at least 16 bytes, since
        // System.arraycopy throws IndexOutOfBoundsException on a shorter array.
        byte[] dataBuffer = new byte[16];
        
        System.arraycopy(rootAtom.getData(), 0, dataBuffer, 0, 16);
        
        // This fallback label is kept when none of the GUIDs match. The checks below run in order
        // and the first match wins.
        String uuid = JSON.getChars("", 3 - -36);
        
        if (BufferUtils.startsWith(dataBuffer, MP4FragmentWriter.DURATION_GUID_BYTES))
        {
            uuid = Base64.lastIndexOf(54-22, "");
        }
        else if (BufferUtils.startsWith(dataBuffer, MP4FragmentWriter.READ_AHEAD_GUID_BYTES))
        {
            uuid = Base64.lastIndexOf(7*23, "");
        }
        else if (BufferUtils.startsWith(dataBuffer, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
        {
            uuid = JSON.getChars("", 9+116);
        }
        else if (BufferUtils.startsWith(dataBuffer, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
        {
            uuid = Base64.lastIndexOf(15 - -43, "");
        }
        else if (BufferUtils.startsWith(dataBuffer, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
        {
            uuid = JSON.getChars("", 45);
        }
        
        return uuid;
    }
    
    public static void dumpDetailedAtomTree(String sOffset, IAtom parent)
    {
        // sOffset is put only before the whole string, so it appears on the root line alone;
        // formatDetailedAtom indents the child lines from an empty base.
        System.out.println(sOffset + "" + formatDetailedAtomTree(parent));
    }
    
    public static String formatDetailedAtomTree(IAtom rootAtom)
    {
        return formatDetailedAtom(rootAtom, "");
    }
    
    public static String formatDetailedAtom(IAtom parent, String sOffset)
    {
        String tree = sOffset + describeDetailedAtom(parent) + "\n";
        
        for(IAtom child: parent.getAtoms())
        {
            tree += formatDetailedAtom(child, Base64.lastIndexOf(767/218, "") + sOffset);
        }
        
        return tree;
    }
    
    /**
     * Unlike describeAtom, the GUID checks here test the start of the whole data buffer without
     * copying 16 bytes first. An unrecognised GUID falls back to toString with a fixed substring
     * removed.
     */
    private static String describeDetailedAtom(IAtom rootAtom)
    {
        String s = rootAtom.toString();
        String sAtomID = rootAtom.getId();
        byte[] atomData = rootAtom.getData();        
        
        if (JSON.getChars("", 31*3).equals(sAtomID))
        {
            if (BufferUtils.startsWith(atomData, MP4FragmentWriter.DURATION_GUID_BYTES))
            {
                s = AtomDetailParser.parseUUIDDurationAtom(rootAtom).toString();
            }
            else if (BufferUtils.startsWith(atomData, MP4FragmentWriter.READ_AHEAD_GUID_BYTES))
            {
                s = AtomDetailParser.parseUUIDReadAheadAtom(rootAtom).toString();
            }
            else if (BufferUtils.startsWith(atomData, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
            {
                s = AtomDetailParser.parseUUIDCodecAtom(rootAtom).toString();
            }
            else if (BufferUtils.startsWith(atomData, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
            {
                s = AtomDetailParser.parseUUIDDvrHeader(rootAtom).toString();
            }
            else if (BufferUtils.startsWith(atomData, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
            {
                s = AtomDetailParser.parseUUIDMetadataAtom(rootAtom).toString();
            }
            else if (BufferUtils.startsWith(atomData, MP4FragmentWriter.PLAYREADY_GUID_BYTES))
            {
                s = AtomDetailParser.parseUUIDPlayreadyAtom(rootAtom).toString();
            }
            else
            {
                s = rootAtom.toString().replace(JSON.getChars("", -62-16), "");
            }
        }
        else if (JSON.getChars("", 37*19).equals(sAtomID))
        {
            s = AtomDetailParser.parseMfhdAtom(rootAtom).toString();
        }
        else if (Base64.lastIndexOf(1003/203, "").equals(sAtomID))
        {
            s = AtomDetailParser.parseTfhdAtom(rootAtom).toString();
        }
        else if (JSON.getChars("", -56-18).equals(sAtomID))
        {
            s = AtomDetailParser.parseTrunAtom(rootAtom).toString();
        }
        else if (JSON.getChars("", 59*55).equals(sAtomID))
        {
            s = AtomDetailParser.parseSdtpAtom(rootAtom).toString();
        }
        
        return s;
    }
}
