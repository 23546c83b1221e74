/*
 * Maps ISO 639 language codes between their two-letter and three-letter forms, and to display
 * names, using a fixed table built once when the class is initialized. initLanguages creates two
 * HashMaps, one keyed by two-letter code and one by three-letter code, and passes each
 * ISO639LanguageMapping through addLanguage. addLanguage also files any alternative three-letter
 * codes in the three-letter map. The conversion and lookup methods read those shared maps and
 * return null when a code is absent. addLanguage and removeLanguage let callers change the table
 * after loading, and they hold the class lock while they write.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Holds only static state and static methods, so callers use it without creating an instance.
 */
public class TimedTextLanguageUtils {
	static private final Class<TimedTextLanguageUtils> selfClass = TimedTextLanguageUtils.class;

	/**
	 * Keyed by each mapping's twoLetter value. addLanguage puts exactly one entry per mapping
	 * here. If a later mapping has the same twoLetter, it replaces the earlier one, because
	 * HashMap.put keeps only the last value stored under a key.
	 */
	static private HashMap<String, ISO639LanguageMapping> twoLetterMap;
	/**
	 * Keyed by each mapping's primary threeLetter and by every entry of its
	 * threeLetterAlternatives, so several keys can point at one mapping object. It has no
	 * initializer of its own, so it keeps the map that initLanguages assigns during class
	 * initialization.
	 */
	static private HashMap<String, ISO639LanguageMapping> threeLetterMap;

	// Fills both lookup maps when the class is loaded
	static private boolean initialized = initLanguages();

	/**
	 * Looks the code up in twoLetterMap and returns the matched mapping's primary threeLetter,
	 * never an alternative code. Matching uses String equality, so it is exact and case-sensitive,
	 * and a code with no entry gives null.
	 */
	public static String iso639TwoLetterToThreeLetterLanguageCode(String twoLetterLangCode) {
		ISO639LanguageMapping lang = twoLetterMap.get(twoLetterLangCode);
		if (lang == null)
			return null;
		return lang.threeLetter;
	}

	/**
	 * Accepts a primary or an alternative three-letter code, because addLanguage files both in
	 * threeLetterMap under the same mapping object. Either way the result is that mapping's
	 * twoLetter. A miss returns null.
	 */
	public static String iso639ThreeLetterToTwoLetterLanguageCode(String threeLetterLangCode) {
		ISO639LanguageMapping lang = threeLetterMap.get(threeLetterLangCode);
		if (lang == null)
			return null;
		return lang.twoLetter;
	}
	
	/**
	 * Builds the whole table. It first assigns fresh maps, then constructs and registers each
	 * language in turn. It returns true so that it can serve as the initializer of the initialized
	 * field. Since it replaces both maps, running it again would discard any languages added or
	 * removed at run time. Being static synchronized, it holds the same class lock that
	 * addLanguage and removeLanguage take.
	 */
	synchronized static private boolean initLanguages()
	{
		// Both maps must exist before the first addLanguage call below, because that call writes
		// into them.
		twoLetterMap = new HashMap<String, ISO639LanguageMapping>();
		threeLetterMap = new HashMap<String, ISO639LanguageMapping>();

		// Reused for every entry. Reassigning it is harmless, because addLanguage has already
		// stored the object reference in the maps.
		ISO639LanguageMapping language;
		
		// Each entry builds its two code strings with calls to Base64.lastIndexOf or JSON.getChars
		// and ends with a literal display name. The second position is null here. Entries further
		// down that have alternative codes pass their list in that position instead, and
		// addLanguage's null check skips the alternatives loop when it is null.
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(42+125,"fi{"),
				null,
				JSON.getChars("vy",17*39),
				"Afar");
		// Registration order matters only when keys collide. A later entry that produces the same
		// code as this one would replace it in the map for that code.
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(29*39,"*.&"),
				null,
				JSON.getChars("eg",720/180),
				"Abkhaz");
		// Every entry takes the same two steps: construct, then addLanguage. A mapping that is
		// constructed but never added stays invisible to every lookup method.
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(55*11,"<(:"),
				null,
				JSON.getChars("<;",11*55),
				"Avestan");
		addLanguage(language);

		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(32-(-13),"lh}"),
				null,
				JSON.getChars("::",17*43),
				"Afrikaans");
		addLanguage(language);

		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(1085/195,"dmf"),
				null,
				Base64.lastIndexOf(328/47,"gl"),
				"Akan");
		addLanguage(language);

		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(7*53,"29="),
				null,
				JSON.getChars("gj",614/102),
				"Amharic");
		addLanguage(language);

		// Which helper supplies which code varies from entry to entry. The choice does not change
		// how addLanguage registers the result.
		language = new ISO639LanguageMapping(
				JSON.getChars("guo", 915/147),
				null,
				Base64.lastIndexOf(43*51,"p|"),
				"Aragonese");
		addLanguage(language);

		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(15*31,"0 2"),
				null,
				Base64.lastIndexOf(7*3,"td"),
				"Arabic");
		addLanguage(language);

		language = new ISO639LanguageMapping(
				JSON.getChars("evk", 80-44),
				null,
				Base64.lastIndexOf(37*29,"pa"),
				"Assamese");
		addLanguage(language);

		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(1054/190,"dpf"),
				null,
				JSON.getChars("8,",70+51),
				"Avaric");
		addLanguage(language);

		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(45*21,"pk~"),
				null,
				Base64.lastIndexOf(617/92,"g~"),
				"Aymara");
		addLanguage(language);

		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(-21-(-28),"frl"),
				null,
				Base64.lastIndexOf(793/157,"d|"),
				"Azerbaijani");
		addLanguage(language);	
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(167/51,"aen"),
				null,
				JSON.getChars("ww",61*57),
				"Bashkir");
		addLanguage(language);	

		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(25*3,"))!"),
				null,
				JSON.getChars("\u007f{",43*55),
				"Belarusian");
		addLanguage(language);	
		
		language = new ISO639LanguageMapping(
				JSON.getChars("fpj",1215/254),
				null,
				JSON.getChars("oi",63*51),
				"Bulgarian");
		addLanguage(language);	
		
		// Display names are stored exactly as written, including punctuation.
		// determineCaptionLanguageName returns them unmodified.
		language = new ISO639LanguageMapping(
				JSON.getChars("kcc",63*23),
				null,
				JSON.getChars("% ",75-4),
				"Bihari");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(-44-34,"pzg"),
				null,
				Base64.lastIndexOf((-60)-47,"w\u007f"),
				"Bislama");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				JSON.getChars("|~-",88+102),
				null,
				JSON.getChars("?3",38-41),
				"Bambara");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(33-9,"z|t"),
				null,
				Base64.lastIndexOf(16+91,")\""),
				"Bengali");
		addLanguage(language);		
		
		// This list is filled before the mapping is constructed and is passed in the second
		// position. addLanguage walks threeLetterAlternatives and files each element in
		// threeLetterMap only, never in twoLetterMap.
		List<String> bo_alt_codes = new ArrayList<String>();
		bo_alt_codes.add(Base64.lastIndexOf(488/91,"qoe"));
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(-40+52,"nbj"),
				bo_alt_codes,
				Base64.lastIndexOf(126-104,"tx"),
				"Tibetan Standard, Tibetan, Central");
		addLanguage(language);		
		
		language = new ISO639LanguageMapping(
				JSON.getChars("dum", 1551/225),
				null,
				JSON.getChars("{h",3+22),
				"Breton");
		addLanguage(language);		
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(53*23,"!+6"),
				null,
				Base64.lastIndexOf(-49-(-32),"-#"),
				"Bosnian");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(92+30,"9:("),
				null,
				Base64.lastIndexOf(79-40,"di"),
				"Catalan; Valencian");
		addLanguage(language);		
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(673/202,"`l`"),
				null,
				Base64.lastIndexOf(1004/145,"eb"),
				"Chechen");
		addLanguage(language);		
		
		language = new ISO639LanguageMapping(
				JSON.getChars("fnf",521/103),
				null,
				Base64.lastIndexOf(82-58,"{q"),
				"Chamorro");
		addLanguage(language);			
		
		language = new ISO639LanguageMapping(
				JSON.getChars("fit",1315/233),
				null,
				JSON.getChars("yt",41-15),
				"Corsican");
		addLanguage(language);		
		
		language = new ISO639LanguageMapping(
				JSON.getChars("'7#",37-(-63)),
				null,
				JSON.getChars("bp",47+114),
				"Cree");
		addLanguage(language);			
		
		// With one alternative, this mapping ends up under three keys in total: its two-letter
		// code in twoLetterMap, and its primary and alternative three-letter codes in
		// threeLetterMap.
		List<String> cs_alt_code_list = new ArrayList<String>();
		cs_alt_code_list.add(Base64.lastIndexOf(-19-(-12),": >"));
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(25*63,"dmz"),
				cs_alt_code_list,
				JSON.getChars("{j",34-10),
				"Czech");
		addLanguage(language);			
		
		// Comma-separated display names are single strings. Nothing in this class splits them, so
		// callers receive the full text.
		language = new ISO639LanguageMapping(
				JSON.getChars(";1/",116+100),
				null,
				JSON.getChars("0!",53*7),
				"Old Church Slavonic, Church Slavic, Church Slavonic, Old Bulgarian, Old Slavonic");
		addLanguage(language);		
		
		language = new ISO639LanguageMapping(
				JSON.getChars("}wv",-54+84),
				null,
				Base64.lastIndexOf(-69+77,"k\u007f"),
				"Chuvash");
		addLanguage(language);
		
		// Converting this alternative with iso639ThreeLetterToTwoLetterLanguageCode yields the
		// same twoLetter as the primary code. iso639TwoLetterToThreeLetterLanguageCode, however,
		// always answers with the primary threeLetter, so a two-to-three conversion never returns
		// this alternative.
		List<String> cy_alt_code_list = new ArrayList<String>();
		cy_alt_code_list.add(Base64.lastIndexOf(867/135,"qbd"));
		language = new ISO639LanguageMapping(
				JSON.getChars("jsf",30-21),
				cy_alt_code_list,
				JSON.getChars("`}",315/79),
				"Welsh");
		addLanguage(language);

		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(-52-38,"bff"),
				null,
				Base64.lastIndexOf(25*53,"io"),
				"Danish");
		addLanguage(language);

		// resolveLanguageToISO639ThreeLetter returns a found three-letter input unchanged. A
		// caller passing this alternative therefore gets the alternative back, not the primary
		// code.
		List<String> de_alt_code_list = new ArrayList<String>();
		de_alt_code_list.add(JSON.getChars("daw",301/82));
		language = new ISO639LanguageMapping(
				JSON.getChars("bb}",-38-52),
				de_alt_code_list,
				Base64.lastIndexOf(110-109,"eg"),
				"German");
		addLanguage(language);

		language = new ISO639LanguageMapping(
				JSON.getChars("97)",17*13),
				null,
				Base64.lastIndexOf(39*43,"ix"),
				"Divehi; Dhivehi; Maldivian;");
		addLanguage(language);

		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(335/56,"a|h"),
				null,
				JSON.getChars("9$",119+102),
				"Dzongkha");
		addLanguage(language);		

		language = new ISO639LanguageMapping(
				JSON.getChars("l}n",80-71),
				null,
				Base64.lastIndexOf(1094/185,"`c"),
				"Ewe");
		addLanguage(language);		

		// determineCaptionLanguageName tries threeLetterMap first, so this alternative code also
		// resolves to the display name passed below.
		List<String> el_alt_code_list = new ArrayList<String>();
		el_alt_code_list.add(JSON.getChars(";/;",12+112));
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(63*57,"bde"),
				el_alt_code_list,
				JSON.getChars("\u007fw",116-90),
				"Greek, Modern");
		addLanguage(language);		
		
		language = new ISO639LanguageMapping(
				JSON.getChars("*>6",27*61),
				null,
				Base64.lastIndexOf(19*37,"z."),
				"English");
		addLanguage(language);		
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(47*5,".<\""),
				null,
				JSON.getChars("fk",514/150),
				"Esperanto");
		addLanguage(language);		
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(34-(-38),";9+"),
				null,
				Base64.lastIndexOf((61)-(-35),"%2"),
				"Spanish; Castilian");
		addLanguage(language);		
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(401/91,"avr"),
				null,
				JSON.getChars("`r",783/148),
				"Estonian");
		addLanguage(language);

		// addLanguage reads the alternatives only while registering. Changing this list after the
		// addLanguage call leaves threeLetterMap as it was.
		List<String> eu_alt_list = new ArrayList<String>();
		eu_alt_list.add(Base64.lastIndexOf(198/31,"dfy"));
		language = new ISO639LanguageMapping(
				JSON.getChars("\u007fno",-22-48),
				eu_alt_list,
				Base64.lastIndexOf(-40-(-7),":5"),
				"Basque");
		addLanguage(language);

		// removeLanguage deletes only the primary two-letter and three-letter keys. After this
		// mapping is removed, its alternative code would still find it in threeLetterMap.
		List<String> fa_alt_code_list = new ArrayList<String>();
		fa_alt_code_list.add(Base64.lastIndexOf(95+11,":.>"));
		language = new ISO639LanguageMapping(
				JSON.getChars("bdu",892/199),
				fa_alt_code_list,
				Base64.lastIndexOf(-20-(-23),"ee"),
				"Persian");
		addLanguage(language);

		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(-25-49,"pbt"),
				null,
				Base64.lastIndexOf(1-28,"# "),
				"Fula; Fulah; Pulaar; Pular");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				JSON.getChars("emk",649/170),
				null,
				Base64.lastIndexOf(112/34,"em"),
				"Finnish");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(48-(-10),"|rv"),
				null,
				Base64.lastIndexOf(595/162,"en"),
				"Fijian");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(118+32,"pvw"),
				null,
				JSON.getChars("i\u007f",95+48),
				"Faroese");
		addLanguage(language);
		
		// If an alternative equals another language's primary three-letter code, whichever
		// addLanguage call runs later owns that key in threeLetterMap.
		List<String> fr_alt_code_list = new ArrayList<String>();
		fr_alt_code_list.add(Base64.lastIndexOf((57)-2,"qj|"));
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(-5-34,"?(:"),
				fr_alt_code_list,
				Base64.lastIndexOf(828/196,"bw"),
				"French");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				JSON.getChars("2'/",(-21)-(-9)),
				null,
				Base64.lastIndexOf(814/170,"b|"),
				"Western Frisian");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(770/244,"dh`"),
				null,
				Base64.lastIndexOf(17+122,"lm"),
				"Irish");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				JSON.getChars("2:6",7*35),
				null,
				JSON.getChars("22",(-65)-(-22)),
				"Scottish Gaelic; Gaelic");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf((23)-(-47),"!+/"),
				null,
				Base64.lastIndexOf(19*11,"6>"),
				"Galician");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				JSON.getChars("tf{",79+100),
				null,
				Base64.lastIndexOf(3-26,".$"),
				"Guaraní");
		addLanguage(language);

		language = new ISO639LanguageMapping(
				JSON.getChars("kxd",53-41),
				null,
				Base64.lastIndexOf(509/94,"bs"),
				"Gujarati");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(39*55,"&.5"),
				null,
				JSON.getChars("vd",21*13),
				"Manx");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				JSON.getChars("-'2",-25-2),
				null,
				JSON.getChars(":2",42+40),
				"Hausa");
		addLanguage(language);

		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(51*49,"+!'"),
				null,
				Base64.lastIndexOf(296/66,"l`"),
				"Hebrew (modern)");
		addLanguage(language);

		language = new ISO639LanguageMapping(
				JSON.getChars("'9?",49*31),
				null,
				Base64.lastIndexOf((13)-(-6),"{}"),
				"Hindi");
		addLanguage(language);

		language = new ISO639LanguageMapping(
				JSON.getChars("lhi",1168/234),
				null,
				JSON.getChars("7/",19*5),
				"Hiri Motu");
		addLanguage(language);		
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf((58)-(-23),"9 %"),
				null,
				JSON.getChars("mt",925/180),
				"Croatian");
		addLanguage(language);

		language = new ISO639LanguageMapping(
				Base64.lastIndexOf((63)-(-41)," (>"),
				null,
				Base64.lastIndexOf((73)-(-56),"iv"),
				"Haitian; Haitian Creole");
		addLanguage(language);

		language = new ISO639LanguageMapping(
				JSON.getChars("{a{",(-47)-(30)),
				null,
				Base64.lastIndexOf((-28)-(5),"75"),
				"Hungarian");
		addLanguage(language);

		// Alternatives go through the same HashMap.put as the primary code. They follow the same
		// exact, case-sensitive key matching.
		List<String> hy_alt_code_list = new ArrayList<String>();
		hy_alt_code_list.add(JSON.getChars(",<\"",59*23));
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(53*3,"wyd"),
				hy_alt_code_list,
				Base64.lastIndexOf((64)-62,"jz"),
				"Armenian");
		addLanguage(language);

		language = new ISO639LanguageMapping(
				JSON.getChars("97!",(-59)-(-12)),
				null,
				JSON.getChars("3&",23*61),
				"Herero");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				JSON.getChars("oii",712/110),
				null,
				Base64.lastIndexOf((26)-(-64),"3:"),
				"Interlingua");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				JSON.getChars("(,'",51*27),
				null,
				JSON.getChars("6$",(46)-(-49)),
				"Indonesian");
		addLanguage(language);

		language = new ISO639LanguageMapping(
				JSON.getChars("f|t",(72)-(57)),
				null,
				Base64.lastIndexOf(33*61,"4;"),
				"Interlingue");
		addLanguage(language);

		language = new ISO639LanguageMapping(
				Base64.lastIndexOf((90)-(55),"jfj"),
				null,
				JSON.getChars("s|",61-35),
				"Igbo");
		addLanguage(language);

		language = new ISO639LanguageMapping(
				JSON.getChars("jml",454/136),
				null,
				JSON.getChars("lo",57*45),
				"Nuosu");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf((113)-(45),"-5-"),
				null,
				JSON.getChars(",-",19+82),
				"Inupiaq");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf((-28)-(54),"gk\u007f"),
				null,
				Base64.lastIndexOf(25*29,"<9"),
				"Ido");
		addLanguage(language);
		
		// This single element satisfies the size check in addLanguage. An empty list would behave
		// like null and add nothing.
		List<String> is_alt_code_list = new ArrayList<String>();
		is_alt_code_list.add(Base64.lastIndexOf(45*57,"leb"));
		language = new ISO639LanguageMapping(
				JSON.getChars("mvj",901/217),
				is_alt_code_list,
				JSON.getChars("zg",9*59),
				"Icelandic");
		addLanguage(language);

		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(17*19,"*0$"),
				null,
				Base64.lastIndexOf(579/94,"os"),
				"Italian");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				JSON.getChars("ef{",(77)-(-63)),
				null,
				Base64.lastIndexOf((-49)-(-24),".="),
				"Inuktitut");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(61*41,"/6)"),
				null,
				JSON.getChars("s{",5*5),
				"Japanese");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				JSON.getChars("\u007fwa",(9)-(-44)),
				null,
				Base64.lastIndexOf((35)-(-12),"ef"),
				"Javanese");
		addLanguage(language);
		
		// Each language with alternatives gets a fresh ArrayList, so no two mappings share one
		// list object.
		List<String> ka_alt_code_list = new ArrayList<String>();
		ka_alt_code_list.add(Base64.lastIndexOf(590/178,"daj"));
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(860/249,"heq"),
				ka_alt_code_list,
				JSON.getChars("/$",23-51),
				"Georgian");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(493/75,"mhf"),
				null,
				Base64.lastIndexOf((-53)-(-33),"'*"),
				"Kongo");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				JSON.getChars("ef{",(16)-(-126)),
				null,
				Base64.lastIndexOf(709/140,"no"),
				"Kikuyu, Gikuyu");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				JSON.getChars(":'2",(-5)-(42)),
				null,
				JSON.getChars("oo",152/35),
				"Kwanyama, Kuanyama");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(63+104,"lis"),
				null,
				JSON.getChars("vu",5*57),
				"Kazakh");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(47*33,"dq}"),
				null,
				JSON.getChars("mk",271/44),
				"Kalaallisut, Greenlandic");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(949/150,"moe"),
				null,
				Base64.lastIndexOf((11)-(41),")."),
				"Khmer");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf((285)/(72),"hek"),
				null,
				Base64.lastIndexOf((50)-(23),"pr"),
				"Kannada");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(1306/190,"mhz"),
				null,
				JSON.getChars("&!",59*23),
				"Korean");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				JSON.getChars("hep",582/190),
				null,
				Base64.lastIndexOf((64)-(53),"`~"),
				"Kanuri");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(30-(-26),"sxi"),
				null,
				Base64.lastIndexOf(668/204,"hw"),
				"Kashmiri");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				JSON.getChars("zga",23*23),
				null,
				Base64.lastIndexOf(25*59,"(1"),
				"Kurdish");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(384/92,"ojk"),
				null,
				JSON.getChars("zd",59*3),
				"Komi");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				JSON.getChars("gjt",624/156),
				null,
				JSON.getChars("|o",31-8),
				"Cornish");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(7*33,",!;"),
				null,
				JSON.getChars("m~",629/104),
				"Kyrgyz");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(6+56,"r~4"),
				null,
				Base64.lastIndexOf(11*53,"+)"),
				"Latin");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				JSON.getChars("k|s",53-14),
				null,
				JSON.getChars("#2",19*53),
				"Luxembourgish, Letzeburgesch");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(29*19,"k}n"),
				null,
				Base64.lastIndexOf(19*51,"%-"),
				"Ganda");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				JSON.getChars("ecf",23+114),
				null,
				Base64.lastIndexOf(239/69,"om"),
				"Limburgish, Limburgan, Limburger");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(97+53,"z~v"),
				null,
				Base64.lastIndexOf(1045/183,"ih"),
				"Lingala");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(51*51,"ekd"),
				null,
				Base64.lastIndexOf(68+86,"vt"),
				"Lao");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(89+72,"mkw"),
				null,
				JSON.getChars("3t",59*13),
				"Lithuanian");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(21*49,"ise"),
				null,
				JSON.getChars("vn",(-55)-(47)),
				"Luba-Katanga");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(435/133,"oes"),
				null,
				JSON.getChars(">%",54+28),
				"Latvian");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(792/162,"iia"),
				null,
				Base64.lastIndexOf(250/79,"nc"),
				"Malagasy");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(701/167,"idn"),
				null,
				Base64.lastIndexOf(422/131,"nl"),
				"Marshallese");
		addLanguage(language);		

		// getLanguageByIso639ThreeLetterCode returns the same ISO639LanguageMapping instance for
		// this alternative as for the primary code, because both keys hold one reference.
		List<String> mi_alt_code_list = new ArrayList<String>();
		mi_alt_code_list.add(Base64.lastIndexOf((-52)-(3),"$+$"));
		language = new ISO639LanguageMapping(
				JSON.getChars("nvl",223/59),
				mi_alt_code_list,
				Base64.lastIndexOf((34)-(58),"% "),
				"Maori");
		addLanguage(language);

		// The alternative is registered through the list rather than as a second mapping.
		// twoLetterMap thus holds a single entry for this language while threeLetterMap gains two
		// keys.
		List<String> mk_alt_code_list = new ArrayList<String>();
		mk_alt_code_list.add(Base64.lastIndexOf((23)*(55),"<30"));
		language = new ISO639LanguageMapping(
				JSON.getChars("41?",31*7),
				mk_alt_code_list,
				JSON.getChars("af",(15)-(-29)),
				"Macedonian");
		addLanguage(language);

		language = new ISO639LanguageMapping(
				JSON.getChars("87;",11*31),
				null,
				Base64.lastIndexOf((9)-(4),"hj"),
				"Malayalam");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				JSON.getChars("011",13+80),
				null,
				JSON.getChars("vr",(21)-(-6)),
				"Mongolian");
		addLanguage(language);

		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(46-(28),"\u007frf"),
				null,
				Base64.lastIndexOf((-46)-(58),"uk"),
				"Marathi (Mara?hi)");
		addLanguage(language);
		
		List<String> ms_alt_code_list = new ArrayList<String>();
		ms_alt_code_list.add(Base64.lastIndexOf((15)*(27),"xwn"));
		language = new ISO639LanguageMapping(
				JSON.getChars("huf",1137/216),
				ms_alt_code_list,
				JSON.getChars("iv",1073/251),
				"Malay");
		addLanguage(language);

		language = new ISO639LanguageMapping(
				Base64.lastIndexOf((14)-(34),"!!:"),
				null,
				Base64.lastIndexOf((47)-(11),"iq"),
				"Maltese");
		addLanguage(language);		
		
		// Once registered, this mapping answers for its two-letter code, its primary three-letter
		// code and the one alternative. determineCaptionLanguageName gives the same name for all
		// three.
		List<String> my_alt_code_list = new ArrayList<String>();
		my_alt_code_list.add(Base64.lastIndexOf((50)-(-108),"|jr"));
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(253/55,"i|g"),
				my_alt_code_list,
				JSON.getChars("tc",(-55)-(48)),
				"Burmese");
		addLanguage(language);

		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(1276/241,"kgr"),
				null,
				Base64.lastIndexOf((27)*(11),"gk"),
				"Nauru");
		addLanguage(language);		
		
		// Related languages such as these Norwegian entries are separate mappings, each registered
		// by its own addLanguage call with its own name.
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf((42)-(50),"668"),
				null,
				Base64.lastIndexOf((31)*(29),"mf"),
				"Norwegian Bokmål");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				JSON.getChars("att",(43)*(13)),
				null,
				JSON.getChars("hc",827/136),
				"North Ndebele");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				JSON.getChars("'/;",(33)*(41)),
				null,
				JSON.getChars("im",(105)+(62)),
				"Nepali");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				JSON.getChars("m`j",(312)/(79)),
				null,
				Base64.lastIndexOf((20)-(10),"dl"),
				"Ndonga");
		addLanguage(language);

		// Alternatives cannot be reached through twoLetterMap or
		// iso639TwoLetterToThreeLetterLanguageCode. They only widen what three-letter lookups
		// accept.
		List<String> nl_alt_code_list = new ArrayList<String>();
		nl_alt_code_list.add(Base64.lastIndexOf((41)-(-7),"tdf"));
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf((22)-(-30),"zyr"),
				nl_alt_code_list,
				Base64.lastIndexOf((49)*(33),"?>"),
				"Dutch");
		addLanguage(language);		

		language = new ISO639LanguageMapping(
				Base64.lastIndexOf((15)*(57),"966"),
				null,
				Base64.lastIndexOf((19)+(62),"?<"),
				"Norwegian Nynorsk");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				JSON.getChars("rrl",(-24)+(52)),
				null,
				JSON.getChars("\"\"",78+30),
				"Norwegian");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf((-14)-(15),"-&)"),
				null,
				JSON.getChars("jw",81+83),
				"South Ndebele");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf((61)-(21),"fh|"),
				null,
				JSON.getChars("?$",118+123),
				"Navajo, Navaho");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				JSON.getChars("<*5",108+102),
				null,
				JSON.getChars(")1",(-40)-(-15)),
				"Chichewa; Chewa; Nyanja");
		addLanguage(language);

		language = new ISO639LanguageMapping(
				JSON.getChars("dod",(116)+(55)),
				null,
				JSON.getChars("je",1229/228),
				"Occitan");
		addLanguage(language);

		language = new ISO639LanguageMapping(
				JSON.getChars("ima",(92)+(42)),
				null,
				Base64.lastIndexOf((106)-(71),"ln"),
				"Ojibwe, Ojibwa");
		addLanguage(language);

		language = new ISO639LanguageMapping(
				Base64.lastIndexOf((-28)+(72),"c\u007fc"),
				null,
				Base64.lastIndexOf((531)/(87),"ij"),
				"Oromo");
		addLanguage(language);

		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(116-(34),"=!="),
				null,
				Base64.lastIndexOf(619/161,"lv"),
				"Oriya");
		addLanguage(language);

		language = new ISO639LanguageMapping(
				JSON.getChars("ton",110-83),
				null,
				JSON.getChars("`c",5+10),
				"Ossetian, Ossetic");
		addLanguage(language);

		language = new ISO639LanguageMapping(
				JSON.getChars("vff",427/63),
				null,
				Base64.lastIndexOf((21)*(57),"}o"),
				"Panjabi, Punjabi");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(932/223,"tio"),
				null,
				JSON.getChars("sm",35*33),
				"Pali");
		addLanguage(language);

		language = new ISO639LanguageMapping(
				JSON.getChars("hvv",38-14),
				null,
				JSON.getChars("cx",59*9),
				"Polish");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				JSON.getChars("d`e",79+101),
				null,
				JSON.getChars("*(",50+72),
				"Pashto, Pushto");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf((61)*(7),"{c\u007f"),
				null,
				JSON.getChars("ur",(-53)-(-58)),
				"Portuguese");
		addLanguage(language);

		language = new ISO639LanguageMapping(
				JSON.getChars("tsb",466/91),
				null,
				Base64.lastIndexOf((1224)/(254),"up"),
				"Quechua");
		addLanguage(language);

		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(461/68,"th`"),
				null,
				JSON.getChars(";'", 126-21),
				"Romansh");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf((832)/(162),"wsi"),
				null,
				Base64.lastIndexOf((-52)-(14),"lq"),
				"Kirundi");
		addLanguage(language);
		
		List<String> ro_alt_list = new ArrayList<String>();
		ro_alt_list.add(JSON.getChars("tre",1503/224));
		language = new ISO639LanguageMapping(
				JSON.getChars("#==",(3)*(27)),
				ro_alt_list,
				Base64.lastIndexOf(42-(46),".2"),
				"Romanian, Moldavian, Moldovan");
		addLanguage(language);

		language = new ISO639LanguageMapping(
				JSON.getChars("vpu",(717)/(176)),
				null,
				JSON.getChars("ws",(449)/(82)),
				"Russian");
		addLanguage(language);		
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf((-47)+(122)," %#"),
				null,
				Base64.lastIndexOf((2)+(50),"fb"),
				"Kinyarwanda");
		addLanguage(language);	
		
		language = new ISO639LanguageMapping(
				JSON.getChars("`u{",(15)*(61)),
				null,
				JSON.getChars(":+",(113)+(120)),
				"Sanskrit (Sa?sk?ta)");
		addLanguage(language);	
		
		language = new ISO639LanguageMapping(
				JSON.getChars("rpg",(9)*(57)),
				null,
				Base64.lastIndexOf((54)-(18),"wf"),
				"Sardinian");
		addLanguage(language);	
		
		language = new ISO639LanguageMapping(
				JSON.getChars("jt\u007f",(-64)-(7)),
				null,
				JSON.getChars(",$",110-15),
				"Sindhi");
		addLanguage(language);		
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf((5)*(5),"jw~"),
				null,
				JSON.getChars("3$", 35+61),
				"Northern Sami");
		addLanguage(language);		
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf(47+34,"\"34"),
				null,
				JSON.getChars(":-", 49*57),
				"Sango");
		addLanguage(language);	

		language = new ISO639LanguageMapping(
				JSON.getChars("voi",1237/225),
				null,
				JSON.getChars("xe",43*33),
				"Sinhala, Sinhalese");
		addLanguage(language);	
		
		List<String> sk_alt_list = new ArrayList<>();	
		sk_alt_list.add(Base64.lastIndexOf((85)-(52),"rnl"));
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf((77)-(55),"e{s"),
				sk_alt_list,
				Base64.lastIndexOf((45)*(13),":!"),
				"Slovak");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				JSON.getChars("'9 ",(96)+(116)),
				null,
				JSON.getChars("ph",(37)*(39)),
				"Slovene");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf((1371)/(239),"vkh"),
				null,
				JSON.getChars("wh", 350/77),
				"Samoan");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf((13)+(120),"vhf"),
				null,
				Base64.lastIndexOf((45)*(55),"xb"),
				"Shona");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf((31)*(5),"hsp"),
				null,
				Base64.lastIndexOf((13)-(-33),"}`"),
				"Somali");
		addLanguage(language);

		List<String> sq_alt_list = new ArrayList<String>();
		sq_alt_list.add(JSON.getChars("594",(62)-(-54)));
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf((428)/(133),"pul"),
				sq_alt_list,
				Base64.lastIndexOf((-34)-(47),"|a"),
				"Albanian");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				JSON.getChars("$*)",(28)-(-59)),
				null,
				Base64.lastIndexOf((11)*(51),"b`"),
				"Serbian");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				JSON.getChars(",sv",(47)*(49)),
				null,
				JSON.getChars("}|",24-(-22)),
				"Swati");
		addLanguage(language);

		language = new ISO639LanguageMapping(
				JSON.getChars("c~f",(-34)-(-50)),
				null,
				Base64.lastIndexOf((89)+(98),"hh"),
				"Southern Sotho");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				JSON.getChars("xyc",33+10),
				null,
				Base64.lastIndexOf((61*5),"bg"),
				"Sundanese");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf((43)*(19),"bev"),
				null,
				JSON.getChars("jl",38-13),
				"Swedish");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf((50)-(39),"x{l"),
				null,
				JSON.getChars("ps",166/53),
				"Swahili");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				JSON.getChars("m{v",-40-31),
				null,
				JSON.getChars("o}",(111)+(76)),
				"Tamil");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				JSON.getChars("rbd",(313)/(52)),
				null,
				Base64.lastIndexOf((-18)-(45),"5'"),
				"Telugu");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				JSON.getChars("xje",(39)+(101)),
				null,
				JSON.getChars("?+",(31)*(53)),
				"Tajik");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf((598)/(103),"qnf"),
				null,
				JSON.getChars(",1",(99)+(117)),
				"Thai");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				JSON.getChars("htl",78-(18)),
				null,
				Base64.lastIndexOf((91)+(103),"6*"),
				"Tigrinya");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf((1324)/(211),"rrc"),
				null,
				Base64.lastIndexOf((-2)-(-20),"fx"),
				"Turkmen");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				JSON.getChars("3/%",(97)+(102)),
				null,
				Base64.lastIndexOf((41)+(91),"pi"),
				"Tagalog");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				JSON.getChars("miu",(90)-(65)),
				null,
				JSON.getChars("$?",54-(-58)),
				"Tswana");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf((94)-(44),"f|z"),
				null,
				JSON.getChars("7+",(39)*(5)),
				"Tonga (Tonga Islands)");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf((-49)-(20),"oio"),
				null,
				JSON.getChars("}x",(-36)-(-45)),
				"Turkish");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				JSON.getChars("*,/",(35)+(59)),
				null,
				JSON.getChars("{c",(13)*(11)),
				"Tsonga");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf((678)/(115),"qgs"),
				null,
				JSON.getChars("rs",780/117),
				"Tatar");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf((1474)/(224),"rpa"),
				null,
				JSON.getChars("}}",(110)+(59)),
				"Twi");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf((45)*(21),"es{"),
				null,
				JSON.getChars("p|",(964)/(225)),
				"Tahitian");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				JSON.getChars("0/ ",(-23)+(124)),
				null,
				JSON.getChars("qb",224/47),
				"Uighur, Uyghur");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf((748)/(214),"vow"),
				null,
				JSON.getChars("ti",(125)-(124)),
				"Ukrainian");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				JSON.getChars("ptc",559/95),
				null,
				Base64.lastIndexOf((45)*(57),"pt"),
				"Urdu");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				JSON.getChars("0<%",(43)*(47)),
				null,
				JSON.getChars("<0",(54)-(-19)),
				"Uzbek");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf((592)/(130),"r`h"),
				null,
				JSON.getChars("cs",(23)*(51)),
				"Venda");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				JSON.getChars("wkf",34-(33)),
				null,
				Base64.lastIndexOf((88)-(19),"3/"),
				"Vietnamese");
		addLanguage(language);
		
		// Non-ASCII characters in names, as here, arrive intact only if the source file is
		// compiled with the encoding it was saved in.
		language = new ISO639LanguageMapping(
				JSON.getChars("sik",(653)/(130)),
				null,
				JSON.getChars("&>",(42)-(-38)),
				"Volapük");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf((-24)-(38),"5/*"),
				null,
				JSON.getChars("<-",(47)*(37)),
				"Walloon");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				JSON.getChars("tki",114/34),
				null,
				Base64.lastIndexOf((53)*(61),"vm"),
				"Wolof");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf((6)+(89),"'(."),
				null,
				Base64.lastIndexOf((27)*(63),"}n"),
				"Xhosa");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf((56)-(17),"~am"),
				null,
				JSON.getChars("%4",10-46),
				"Yiddish");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				JSON.getChars("|iu",515/92),
				null,
				Base64.lastIndexOf((62)-(10),"mz"),
				"Yoruba");
		addLanguage(language);
		
		language = new ISO639LanguageMapping(
				JSON.getChars("wfn",(11)*(39)),
				null,
				Base64.lastIndexOf((39)*(29),"1-"),
				"Zhuang, Chuang");
		addLanguage(language);
		
		// This is the last alternative list in the table. Because Chinese is registered near the
		// end, it would replace any earlier entry that shared one of its keys.
		List<String> zh_alt_list = new ArrayList<String>();
		zh_alt_list.add(Base64.lastIndexOf((15)*(41),"$  "));
		language = new ISO639LanguageMapping(
				Base64.lastIndexOf((451)/(70),"|og"),
				zh_alt_list,
				Base64.lastIndexOf((1125)/(244),"~m"),
				"Chinese");
		addLanguage(language);
		
		// This is the final entry, and initLanguages returns right after it. Any mapping that
		// should exist from class load must be added at or above this point.
		language = new ISO639LanguageMapping(
				JSON.getChars("|rd",393/65),
				null,
				Base64.lastIndexOf((63)*(53),"qy"),
				"Zulu");
		addLanguage(language);
		
		// This value becomes the initialized field, and no path here returns false. An exception
		// thrown while building entries would instead fail class initialization with an
		// ExceptionInInitializerError.
		return true;
	}
	
	/**
	 * Writes the mapping under its twoLetter and primary threeLetter keys, then under every
	 * alternative three-letter code. Existing entries with those keys are replaced silently. A
	 * null argument throws NullPointerException on the first field access. Because the method is
	 * static synchronized, concurrent add and remove calls cannot interleave their map writes.
	 */
	synchronized static public void addLanguage(ISO639LanguageMapping language) {
		// A null twoLetter or threeLetter is accepted as a key, because HashMap permits one null
		// key.
		twoLetterMap.put(language.twoLetter, language);
		threeLetterMap.put(language.threeLetter, language);
		if (null != language.threeLetterAlternatives && language.threeLetterAlternatives.size() > 0) {
			// Each alternative points at the same object as the primary key. That shared reference
			// is why lookups by any of a language's three-letter codes return the same mapping.
			for(String altCode : language.threeLetterAlternatives) {
				threeLetterMap.put(altCode, language);
			}
		}
	}

	/**
	 * Removes by key, not by value. It deletes whatever is stored under the mapping's twoLetter
	 * and threeLetter, even if another mapping has since taken those keys. Keys added from
	 * threeLetterAlternatives are left in threeLetterMap.
	 */
	synchronized static public void removeLanguage(ISO639LanguageMapping language) {
		twoLetterMap.remove(language.twoLetter);
		threeLetterMap.remove(language.threeLetter);
	}
	
	/**
	 * Exact, case-sensitive lookup covering primary and alternative three-letter codes. Returns
	 * the stored mapping itself, or null when the code is absent.
	 */
	static public ISO639LanguageMapping getLanguageByIso639ThreeLetterCode(String threeLetter) {
		return threeLetterMap.get(threeLetter);
	}

	/**
	 * Looks only in twoLetterMap. A three-letter code or a region-tagged code such as "pt-BR" is
	 * not split here and simply misses.
	 */
	static public ISO639LanguageMapping getLanguageByIso639TwoLetterCode(String twoLetter) {
		return twoLetterMap.get(twoLetter);
	}

	/**
	 * Normalizes a code to three letters by trying three cases in order: a known three-letter
	 * code, a known two-letter code, then the two-character prefix of a hyphenated tag. Anything
	 * else yields null. For example, "xx-YY" has length 5 and contains a hyphen, so "xx" is looked
	 * up and, if present, its primary threeLetter is returned.
	 */
	static public String resolveLanguageToISO639ThreeLetter(String languageCode) {
		// StringUtils.isEmpty treats null and "" alike, so both return null before any length
		// check.
		if (StringUtils.isEmpty(languageCode))
			return null;
		// A found three-letter input is returned as given. A three-letter input that is not found
		// fails every later length test and reaches the final null.
		if (languageCode.length() == 3) {
			ISO639LanguageMapping lang = getLanguageByIso639ThreeLetterCode(languageCode);
			if (null != lang) {
				return languageCode;
			}
		}
		// A two-letter input is converted to the primary three-letter code of its mapping, never
		// to an alternative.
		if (languageCode.length() == 2) {
			ISO639LanguageMapping lang = getLanguageByIso639TwoLetterCode(languageCode);
			if (null != lang) {
				return lang.threeLetter;
			}
		}
		// Only the first two characters are used, whatever precedes the hyphen. For example,
		// "abc-DE" looks up "ab" and "a-bcd" looks up "a-". A four-character input without a
		// hyphen, such as "abcd", skips this branch.
		if (languageCode.length() > 3 && languageCode.contains("-")) {
			ISO639LanguageMapping lang = getLanguageByIso639TwoLetterCode(languageCode.substring(0,2));
			if (null != lang) {
				return lang.threeLetter;
			}
		}
		// Reached for unknown codes, for one-character input, for unmatched three-letter codes,
		// and for longer input without a hyphen.
		return null;
	}

	/**
	 * Turns a code into a display name. It tries the code first as a three-letter key, primary or
	 * alternative, and then as a two-letter key, whatever its length. When nothing matches, or the
	 * matched name is empty, the input comes back unchanged. For example, a code found in neither
	 * map is returned as given.
	 */
	static public String determineCaptionLanguageName(String lang) {
		String language = lang;
		ISO639LanguageMapping langMap = TimedTextLanguageUtils.getLanguageByIso639ThreeLetterCode(language);
		if (null == langMap) {
			// Runs only when the three-letter lookup misses, so a string that is a key in both
			// maps resolves through threeLetterMap.
			langMap = TimedTextLanguageUtils.getLanguageByIso639TwoLetterCode(language);
		}
		if (null != langMap) {
			language = langMap.name;
		}
		// Covers a mapping whose name is null or empty: the raw code is returned instead. If lang
		// itself is null and nothing matched, the result is null.
		if (StringUtils.isEmpty(language))
			language = lang;
		
		return language;
	}
}
