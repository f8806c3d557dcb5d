package com.CymeRix.Things;

import java.util.Arrays;
import java.util.List;

import com.CymeRix.sightread.R;

/**
 * Shared data of the app. Key numbers are those of an 88-key piano: A0 = 1, C4 = 40, C8 = 88.
 */
public class Constants {

	// Paid edition's packages; the full version counts as owned when one of them is installed.
	public static final String FullPackageName = "com.CymeRix.sightreadfull";
	public static final String FullPackageName2 = "com.CymeRix.sightread.full";

	// Processes.TypeOutText: ms per character, and set while it types.
	public static final int TypeOutSpeed = 30;
	/**
	 * At 30 ms a character, 100 characters take 3 s. typing is one static flag shared by every
	 * screen.
	 */
	public static boolean typing = false;

	// White and black keys in ascending order, with their names (octave left out).
	public static final List<Integer> whiteKeys = Arrays.asList(
			1, 3, 4, 6, 8, 9, 11, 13, 15, 16, 18, 20, 21, 23, 25, 27, 28, 30, 32, 33, 35, 37, 39, 40, 42, 44,
			45, 47, 49, 51, 52, 54, 56, 57, 59, 61, 63, 64, 66, 68, 69, 71, 73, 75, 76, 78, 80, 81, 83, 85, 87, 88);
	/**
	 * blackKeys (36) and whiteKeys (52) together hold 1 to 88 once each, so a key is white exactly
	 * when it is not in blackKeys.
	 */
	public static final List<Integer> blackKeys = Arrays.asList(
			2, 5, 7, 10, 12, 14, 17, 19, 22, 24, 26, 29, 31, 34, 36, 38, 41, 43,
			46, 48, 50, 53, 55, 58, 60, 62, 65, 67, 70, 72, 74, 77, 79, 82, 84, 86);
	/**
	 * whiteKeyNames[i] names whiteKeys.get(i): 52 entries, A0 first and C8 last. For example,
	 * index 23 is the C of key 40.
	 */
	public static final String[] whiteKeyNames = {
			"A", "B", "C", "D", "E", "F", "G", "A", "B", "C", "D", "E", "F", "G", "A", "B", "C", "D",
			"E", "F", "G", "A", "B", "C", "D", "E", "F", "G", "A", "B", "C", "D", "E", "F", "G", "A",
			"B", "C", "D", "E", "F", "G", "A", "B", "C", "D", "E", "F", "G", "A", "B", "C" };
	/**
	 * sharpNames and flatNames follow blackKeys by index, 36 each. The first entry is the lone
	 * A#/Bb of key 2, below the first C.
	 */
	public static final String[] sharpNames = { "A#",
			"C#", "D#", "F#", "G#", "A#", "C#", "D#", "F#", "G#", "A#", "C#", "D#", "F#", "G#", "A#",
			"C#", "D#", "F#", "G#", "A#", "C#", "D#", "F#", "G#", "A#", "C#", "D#", "F#", "G#", "A#",
			"C#", "D#", "F#", "G#", "A#" };
	public static final String[] flatNames = { "Bb",
			"Db", "Eb", "Gb", "Ab", "Bb", "Db", "Eb", "Gb", "Ab", "Bb", "Db", "Eb", "Gb", "Ab", "Bb",
			"Db", "Eb", "Gb", "Ab", "Bb", "Db", "Eb", "Gb", "Ab", "Bb", "Db", "Eb", "Gb", "Ab", "Bb",
			"Db", "Eb", "Gb", "Ab", "Bb" };
	// White keys that sit in a staff space (C4 sits on a line; lines and spaces alternate).
	public static final int[] spaceNotes = { 1, 4, 8, 11, 15, 18, 21, 25, 28, 32, 35, 39, 42, 45, 49, 52,
			56, 59, 63, 66, 69, 73, 76, 80, 83, 87 };

	// Reading levels R1..R16. Processes.navigateToLevel: R1, R2, R6 ReadingPrimaryActivity;
	// R15, R16 ReadingPrimary2Activity (R16, the last, with the cover); the rest NewReadingLesson.
	// The on-screen piano shows F2 (21) to C4 (40) in bass and C4 to G5 (59) in treble.
	public static final int readingLevels = 16;
	// Per level: {questions, piano key names (0 none, 1 C only, 2 all), staff note names (0 none,
	// 1 names), duration of the next note shown (0 random)}.
	public static final int[][] ReadingLessonLevelDetails = {
			{ 20, 1, 0, 4 }, // R1 piano mode: find the letter on the piano
			{ 20, 0, 0, 4 }, // R2 name treble notes
			{ 20, 2, 1, 4 }, // R3 treble C4-B4
			{ 20, 1, 1, 4 }, // R4 treble C4-G5
			{ 20, 0, 0, 4 }, // R5 treble C4-G5, no names
			{ 20, 0, 0, 4 }, // R6 name bass notes
			{ 20, 2, 1, 4 }, // R7 bass C3-B3
			{ 20, 1, 1, 4 }, // R8 bass F2-B3
			{ 20, 0, 0, 4 }, // R9 bass F2-B3, no names
			{ 20, 1, 0, 4 }, // R10 both clefs
			{ 20, 0, 0, 0 }, // R11 both clefs, no names
			{ 20, 1, 1, 4 }, // R12 treble with sharps and flats
			{ 20, 1, 1, 4 }, // R13 bass with sharps and flats
			{ 20, 0, 0, 0 }, // R14 all keys, no names
			{ 30, 0, 0, 0 }, // R15 clef changes
			{ 30, 0, 0, 0 } }; // R16 clef changes, notes covered
	// Per level: the keys a question is drawn from. ReadingPrimaryActivity only reads [0]: 0 = piano
	// mode (a letter is shown, a key is played), else staff mode (treble R1-R2, bass after).
	public static final int[][] ReadingLessonLevelNotesTo = {
			{ 0 },
			{ 40, 42, 44, 45, 47, 49, 51, 52, 54, 56, 57, 59 },
			{ 40, 42, 44, 45, 47, 49, 51 },
			{ 40, 42, 44, 45, 47, 49, 51, 52, 54, 56, 57, 59 },
			{ 40, 42, 44, 45, 47, 49, 51, 52, 54, 56, 57, 59 },
			{ 21, 23, 25, 27, 28, 30, 32, 33, 35, 37, 39 },
			{ 28, 30, 32, 33, 35, 37, 39 },
			{ 21, 23, 25, 27, 28, 30, 32, 33, 35, 37, 39 },
			{ 21, 23, 25, 27, 28, 30, 32, 33, 35, 37, 39 },
			{ 21, 23, 25, 27, 28, 30, 32, 33, 35, 37, 39, 40, 42, 44, 45, 47, 49, 51, 52, 54, 56, 57, 59 },
			{ 21, 23, 25, 27, 28, 30, 32, 33, 35, 37, 39, 40, 42, 44, 45, 47, 49, 51, 52, 54, 56, 57, 59 },
			{ 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59 },
			{ 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39 },
			{ 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43,
					44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59 },
			{ 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43,
					44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59 },
			{ 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43,
					44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59 } };

	// Timing levels T1..T12: T1-T4 NewTimingActivity, the rest NewTimingActivity2.
	public static final int timingLevels = 12;
	// Per level: {patterns, beats (2 = 2/4, 3 = 3/4, 4 = 4/4, 22 = 2/2, 68 = 6/8), 1 = show counts}.
	// With counts shown, dotted patterns come only on T8.
	public static final int[][] timingLessonLevelNotes = {
			{ 10, 4, 0 }, { 10, 3, 0 }, { 10, 2, 0 }, { 10, 22, 0 },
			{ 10, 4, 1 }, { 10, 3, 1 }, { 10, 2, 1 }, { 10, 4, 1 },
			{ 10, 22, 1 }, { 10, 68, 1 }, { 10, 4, 0 }, { 10, 3, 0 } };

	// Listening levels L1..L11 (activity per Processes.navigateToLevel).
	public static final int listeningLevels = 11;
	// Per level: {questions, type, attempts}. Type: NewListeningActivity2 song index;
	// NewListeningActivity3 0 semitone or tone from the shown note, 1 find the note, 2 find both
	// notes, 3 find the first of two notes; NewListeningActivity4 1 minor/major, 2 octave/seventh.
	// Attempts (NewListeningActivity3): presses before the answer is taken, -1 no limit, -2 no
	// limit and bass clef.
	public static final int[][] ListeningLessonLevelNotes = {
			{ 10, 0, 0 }, // L1 higher, even or lower
			{ 10, 0, 0 }, // L2 song 0
			{ 10, 0, -1 }, // L3 semitone or tone
			{ 10, 1, 3 }, // L4 find the note, treble
			{ 10, 1, -2 }, // L5 find the note, bass
			{ 10, 1, 0 }, // L6 minor or major
			{ 10, 2, 0 }, // L7 octave or seventh
			{ 10, 1, 0 }, // L8 song 1
			{ 10, 2, -1 }, // L9 find both notes
			{ 10, 0, 0 }, // L10 NewListeningActivity5
			{ 10, 3, -1 } }; // L11 find the first of two notes
	// Songs of NewListeningActivity2, in treble range: keys and durations (1 whole .. 16).
	public static final int[][] ListeningLessonLevelSongsNotes = {
			{ 44, 42, 40, 42, 44, 44, 44, 42, 42, 42, 44, 47, 47 },
			{ 44, 44, 45, 47, 47, 45, 44, 42, 40, 40, 42, 44, 44, 42, 42 } };
	/**
	 * Each row has one duration per note of the same row of ListeningLessonLevelSongsNotes (13 and
	 * 15), so the two tables must change together. 4 is a quarter and 2 a half.
	 */
	public static final int[][] ListeningLessonLevelSongsDurs = {
			{ 4, 4, 4, 4, 4, 4, 2, 4, 4, 2, 4, 4, 2 },
			{ 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2 } };
	// Built-in songs, {title}, row k = song k above; FreePlay refuses these titles for saves.
	public static final String[][] songs = { { "Mary Had a Little Lamb" }, { "Ode to Joy" } };

	// FreePlay's song when a saved file can't be read: one empty screen of 12 slots (-1) with a
	// treble clef (-2), then the end mark (-5), as saved files hold them.
	public static final int[] errorNums = { -1, -2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -5 };
	/**
	 * These are the same markers and length as errorNums, so notes and durations stay paired slot
	 * by slot.
	 */
	public static final int[] errorDurs = { -1, -2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -5 };

	// Piano sounds, row i = SoundManager instrument i + 1: {name, preference set when bought
	// (row 0 is free)}, and the shop's picture of each.
	public static final String[][] pianoTypes = {
			{ "Piano", "PianoUnlocked" }, { "Fish", "FishPianoUnlocked" }, { "Guitar", "GuitarUnlocked" },
			{ "Harpsichord", "HarpsichordUnlocked" }, { "Orchestra", "OrchestraUnlocked" },
			{ "Trumpet", "TrumpetUnlocked" }, { "Voice", "VoiceUnlocked" } };
	/**
	 * There is one picture per pianoTypes row, in the same order (7 entries).
	 */
	public static final int[] pianoImageResources = { R.drawable.piano_player_piano,
			R.drawable.instrument_xylophone, R.drawable.instrument_guitar, R.drawable.instrument_harpsichord,
			R.drawable.instrument_orchestra, R.drawable.instrument_trumpet, R.drawable.instrument_voice };

	// Pianist parts, index = saved choice (0 = default), with the names CustomiseActivity shows.
	// Both accessory slots use playerAcc1; 0 = no accessory. Arms and legs share one index.
	public static final int[] playerHeads = { R.drawable.piano_player_head, R.drawable.piano_player_head_bald,
			R.drawable.piano_player_head_bunnyears, R.drawable.piano_player_head_cap,
			R.drawable.piano_player_head_capback, R.drawable.piano_player_head_crown,
			R.drawable.piano_player_head_flick, R.drawable.piano_player_head_hardhat,
			R.drawable.piano_player_head_headband, R.drawable.piano_player_head_pirate,
			R.drawable.piano_player_head_ponytail, R.drawable.piano_player_head_princess,
			R.drawable.piano_player_head_spartan, R.drawable.piano_player_head_tophat,
			R.drawable.piano_player_head_topknot };
	/**
	 * This has the same length and order as playerHeads (15), so one saved head index picks both
	 * picture and name.
	 */
	public static final String[] playerHeadStrings = { "Default", "Bald", "Bunny Ears", "Cap", "Cap Back",
			"Crown", "Flick", "Hard Hat", "Headband", "Pirate", "Ponytail", "Princess", "Spartan", "Top Hat",
			"Topknot" };
	/**
	 * Entry 0 is the value 0, not a drawable, and stands for no accessory. Entries 10 to 15 are
	 * acc2 drawables but sit in this one list.
	 */
	public static final int[] playerAcc1 = { 0, R.drawable.piano_player_acc1_bow,
			R.drawable.piano_player_acc1_eyes, R.drawable.piano_player_acc1_halo,
			R.drawable.piano_player_acc1_monicle, R.drawable.piano_player_acc1_nose,
			R.drawable.piano_player_acc1_nosering, R.drawable.piano_player_acc1_phantom,
			R.drawable.piano_player_acc1_redglasses, R.drawable.piano_player_acc1_snorkel,
			R.drawable.piano_player_acc2_drool, R.drawable.piano_player_acc2_headphones,
			R.drawable.piano_player_acc2_lipstick, R.drawable.piano_player_acc2_orc,
			R.drawable.piano_player_acc2_pipe, R.drawable.piano_player_acc2_whitebeard };
	/**
	 * There are 16 names, one per playerAcc1 entry.
	 */
	public static final String[] playerAcc1Strings = { "None", "Bow", "Eyes", "Halo", "Monocle", "Nose",
			"Nose Ring", "Phantom", "Red Glasses", "Snorkel", "Drool", "Headphones", "Lipstick", "Orc", "Pipe",
			"White Beard" };
	/**
	 * Index 4 repeats the default left arm, so the Pirate choice changes only the right arm
	 * (playerRArm[4]).
	 */
	public static final int[] playerLArm = { R.drawable.piano_player_leftarm,
			R.drawable.piano_player_leftarm_boxing, R.drawable.piano_player_leftarm_girl,
			R.drawable.piano_player_leftarm_muscle, R.drawable.piano_player_leftarm,
			R.drawable.piano_player_leftarm_swimmer, R.drawable.piano_player_leftarm_white };
	/**
	 * This has the same length as playerLArm and playerArmStrings (7), since one saved index picks
	 * both arms.
	 */
	public static final int[] playerRArm = { R.drawable.piano_player_rightarm,
			R.drawable.piano_player_rightarm_boxing, R.drawable.piano_player_rightarm_girl,
			R.drawable.piano_player_rightarm_muscle, R.drawable.piano_player_rightarm_pirate,
			R.drawable.piano_player_rightarm_swimmer, R.drawable.piano_player_rightarm_white };
	public static final String[] playerArmStrings = { "Default", "Boxing", "Girl", "Muscle", "Pirate",
			"Swimmer", "White" };
	/**
	 * Index 3 repeats the default left leg, so Pirate changes only the right leg.
	 */
	public static final int[] playerLLeg = { R.drawable.piano_player_leftleg,
			R.drawable.piano_player_leftleg_clown, R.drawable.piano_player_leftleg_flipper,
			R.drawable.piano_player_leftleg, R.drawable.piano_player_leftleg_stilettos };
	public static final int[] playerRLeg = { R.drawable.piano_player_rightleg,
			R.drawable.piano_player_rightleg_clown, R.drawable.piano_player_rightleg_flipper,
			R.drawable.piano_player_rightleg_pirate, R.drawable.piano_player_rightleg_stiletto };
	public static final String[] playerLegsStrings = { "Default", "Clown", "Flippers", "Pirate", "Stilettos" };
	/**
	 * There are 8 bodies, named by playerBodyStrings in the same order.
	 */
	public static final int[] playerBody = { R.drawable.piano_player_body, R.drawable.piano_player_body_bow,
			R.drawable.piano_player_body_girl, R.drawable.piano_player_body_girl2,
			R.drawable.piano_player_body_muscle, R.drawable.piano_player_body_singlet,
			R.drawable.piano_player_body_wings, R.drawable.piano_player_body_wing2 };
	public static final String[] playerBodyStrings = { "Default", "Bow Tie", "Girl", "Girl 2", "Muscle",
			"Singlet", "Wings", "Wings 2" };
	/**
	 * Entry 0 is the same drawable as pianoImageResources[0].
	 */
	public static final int[] playerPiano = { R.drawable.piano_player_piano,
			R.drawable.piano_player_piano_keyboard, R.drawable.piano_player_piano_organ,
			R.drawable.piano_player_piano_toilet, R.drawable.piano_player_piano_upright,
			R.drawable.piano_player_piano_wheelchair };
	/**
	 * There are 6 names for the 6 playerPiano entries.
	 */
	public static final String[] playerPianoStrings = { "Default", "Keyboard", "Organ", "Toilet", "Upright",
			"Wheelchair" };
}
