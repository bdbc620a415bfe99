/*
 * Small stand-in for the LUBM data generator (UBA) of the Lehigh University Benchmark
 * (edu.lehigh.swat.bench.uba), written from the callers in this project: it writes a small
 * generated university dataset in the univ-bench ontology.
 */
package edu.lehigh.swat.bench.uba;

import java.io.PrintStream;
import java.util.Random;

/**
 * <p>
 * Generates the data of a number of universities in the univ-bench ontology: each university has
 * departments, and each department faculty, courses, students, research groups and publications,
 * linked as in LUBM (worksFor, memberOf, subOrganizationOf, teacherOf, takesCourse, advisor,
 * publicationAuthor, degrees ...). The counts are small and drawn from a random generator with the
 * given seed, so the same arguments give the same data.
 * </p>
 */
public class Generator {
	/**
	 * The univ-bench ontology the data is written in.
	 */
	static final String ONTOLOGY = "http://swat.cse.lehigh.edu/onto/univ-bench.owl#";

	/**
	 * Where progress messages go.
	 */
	public PrintStream out = System.out;

	private Random mRandom;

	private RDFHandlerWriter mWriter;

	private int mUnivEnd;

	/**
	 * Generates the universities numbered theStartIndex to theStartIndex + theUnivNum - 1 into the
	 * writer, as one RDF document. This stand-in generates on the caller's thread, whatever the thread
	 * count. A failure of the writer's handler is thrown as an IllegalStateException.
	 *
	 * @param theUnivNum     the number of universities
	 * @param theThreadCount the number of generating threads asked for
	 * @param theStartIndex  the number of the first university
	 * @param theSeed        the seed of the random counts
	 * @param theWriter      where the statements go
	 */
	public void start(final int theUnivNum, final int theThreadCount, final int theStartIndex, final int theSeed, final RDFHandlerWriter theWriter) {
		mRandom = new Random(theSeed);
		mWriter = theWriter;
		mUnivEnd = theStartIndex + theUnivNum;

		out.println("Started...");
		mWriter.start();
		for (int aUniv = theStartIndex; aUniv < mUnivEnd; aUniv++) {
			university(aUniv);
			out.println("University" + aUniv + " generated");
		}
		mWriter.end();
		out.println("Completed!");
	}

	private void university(final int theUniv) {
		final String aUniv = "http://www.University" + theUniv + ".edu";
		mWriter.type(aUniv, "University");
		mWriter.literal(aUniv, "name", "University" + theUniv);

		final int aDeptCount = between(2, 3);
		for (int aDept = 0; aDept < aDeptCount; aDept++) {
			department(aUniv, "http://www.Department" + aDept + ".University" + theUniv + ".edu", "Department" + aDept);
		}
	}

	private void department(final String theUniv, final String theDept, final String theName) {
		mWriter.type(theDept, "Department");
		mWriter.literal(theDept, "name", theName);
		mWriter.resource(theDept, "subOrganizationOf", theUniv);

		final String[] aKinds = { "FullProfessor", "AssociateProfessor", "AssistantProfessor", "Lecturer" };
		final int[] aCounts = { between(2, 3), between(2, 3), between(2, 3), between(1, 2) };
		final String[] aFaculty = new String[aCounts[0] + aCounts[1] + aCounts[2] + aCounts[3]];
		int aNext = 0;
		for (int aKind = 0; aKind < aKinds.length; aKind++) {
			for (int i = 0; i < aCounts[aKind]; i++, aNext++) {
				aFaculty[aNext] = theDept + "/" + aKinds[aKind] + i;
				// Each member of the faculty teaches the course and the graduate course of its number.
				faculty(theDept, aFaculty[aNext], aKinds[aKind], aKinds[aKind] + i, aNext);
			}
		}
		mWriter.resource(aFaculty[0], "headOf", theDept);

		final int aGroupCount = between(1, 2);
		for (int i = 0; i < aGroupCount; i++) {
			final String aGroup = theDept + "/ResearchGroup" + i;
			mWriter.type(aGroup, "ResearchGroup");
			mWriter.resource(aGroup, "subOrganizationOf", theDept);
		}

		final int aUndergraduateCount = aFaculty.length * between(3, 4);
		for (int i = 0; i < aUndergraduateCount; i++) {
			final String aStudent = theDept + "/UndergraduateStudent" + i;
			student(theDept, aStudent, "UndergraduateStudent" + i, "UndergraduateStudent", theDept + "/Course" + mRandom.nextInt(aFaculty.length));
			if (mRandom.nextInt(5) == 0) {
				mWriter.resource(aStudent, "advisor", aFaculty[mRandom.nextInt(aFaculty.length)]);
			}
		}

		final int aGraduateCount = aFaculty.length * between(1, 2);
		for (int i = 0; i < aGraduateCount; i++) {
			final String aStudent = theDept + "/GraduateStudent" + i;
			student(theDept, aStudent, "GraduateStudent" + i, "GraduateStudent", theDept + "/GraduateCourse" + mRandom.nextInt(aFaculty.length));
			mWriter.resource(aStudent, "advisor", aFaculty[mRandom.nextInt(aFaculty.length)]);
			mWriter.resource(aStudent, "undergraduateDegreeFrom", someUniversity());
			if (mRandom.nextInt(4) == 0) {
				mWriter.type(aStudent, "TeachingAssistant");
				mWriter.resource(aStudent, "teachingAssistantOf", theDept + "/Course" + mRandom.nextInt(aFaculty.length));
			}
		}
	}

	private void faculty(final String theDept, final String theFaculty, final String theKind, final String theName, final int theCourse) {
		mWriter.type(theFaculty, theKind);
		person(theFaculty, theName, theDept);
		mWriter.resource(theFaculty, "worksFor", theDept);
		mWriter.resource(theFaculty, "undergraduateDegreeFrom", someUniversity());
		if (!theKind.equals("Lecturer")) {
			mWriter.resource(theFaculty, "mastersDegreeFrom", someUniversity());
			mWriter.resource(theFaculty, "doctoralDegreeFrom", someUniversity());
			mWriter.literal(theFaculty, "researchInterest", "Research" + mRandom.nextInt(30));
		}

		course(theDept + "/Course" + theCourse, "Course", theFaculty);
		course(theDept + "/GraduateCourse" + theCourse, "GraduateCourse", theFaculty);

		final int aPublicationCount = between(1, 2);
		for (int i = 0; i < aPublicationCount; i++) {
			final String aPublication = theFaculty + "/Publication" + i;
			mWriter.type(aPublication, "Publication");
			mWriter.literal(aPublication, "name", "Publication" + i);
			mWriter.resource(aPublication, "publicationAuthor", theFaculty);
		}
	}

	private void course(final String theCourse, final String theKind, final String theTeacher) {
		mWriter.type(theCourse, theKind);
		mWriter.literal(theCourse, "name", theCourse.substring(theCourse.lastIndexOf('/') + 1));
		mWriter.resource(theTeacher, "teacherOf", theCourse);
	}

	private void student(final String theDept, final String theStudent, final String theName, final String theKind, final String theCourse) {
		mWriter.type(theStudent, theKind);
		person(theStudent, theName, theDept);
		mWriter.resource(theStudent, "memberOf", theDept);
		mWriter.resource(theStudent, "takesCourse", theCourse);
	}

	private void person(final String thePerson, final String theName, final String theDept) {
		mWriter.literal(thePerson, "name", theName);
		mWriter.literal(thePerson, "emailAddress", theName + "@" + theDept.substring("http://www.".length()));
		mWriter.literal(thePerson, "telephone", "xxx-xxx-" + (1000 + mRandom.nextInt(9000)));
	}

	/**
	 * One of the generated universities or one beyond them, as LUBM draws degree universities.
	 */
	private String someUniversity() {
		return "http://www.University" + mRandom.nextInt(mUnivEnd + 10) + ".edu";
	}

	private int between(final int theMin, final int theMax) {
		return theMin + mRandom.nextInt(theMax - theMin + 1);
	}
}
