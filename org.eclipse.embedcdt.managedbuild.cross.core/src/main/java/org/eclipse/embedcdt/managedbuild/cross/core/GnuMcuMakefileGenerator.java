/*
 * Extends the GNU makefile generator so that a linker option can set the order in which object
 * files are linked. After the parent class writes the top makefile, populateTopMakefile reads a
 * boolean option and a list option from the first matching linker tool. When both are set, it
 * writes order.def into the project folder named after the configuration, then patches the
 * makefile to include that file and to delete it on clean. When the option is off, any existing
 * order.def is removed. Either initialize overload must run first, because every helper reads the
 * cfg and proj fields they set.
 */
package org.eclipse.embedcdt.managedbuild.cross.core;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.makegen.gnu.GnuMakefileGenerator;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

public class GnuMcuMakefileGenerator extends GnuMakefileGenerator {

private static final String OPTION_ENABLED_ID = "com.hpec.tool.option.base.linker.objfile.linkOrderEnabled";
private static final String OPTION_ORDER_ID   = "com.hpec.tool.option.base.linker.objfile.linkOrder";

/**
 * Null until an initialize overload runs; helpers then return false or null instead of failing.
 */
private IConfiguration cfg;
private IProject proj;

@Override
public void initialize(IProject project, IManagedBuildInfo info, IProgressMonitor monitor) {
	super.initialize(project, info, monitor);
	this.proj = project;
	this.cfg  = info.getDefaultConfiguration();
}

@Override
public void initialize(int buildKind, IConfiguration config, IBuilder builder, IProgressMonitor monitor) {
	super.initialize(buildKind, config, builder, monitor);
	this.cfg  = config;
	this.proj = config.getOwner().getProject();
}

@Override
protected void populateTopMakefile(IFile fileHandle, boolean rebuild) throws CoreException {
	// super 쪽에서 기존 Makefile을 완전히 채운 상태
	super.populateTopMakefile(fileHandle, rebuild);
	// super must run first, since injectInclude reads and rewrites the makefile the parent has
	// just written.
	if (isLinkOrderEnabled()) {
		List<String> ordered = getOrderedSrcs();
		// With an empty or missing list, nothing is written or patched, and an older order.def is
		// left in place.
		if (ordered != null && !ordered.isEmpty()) {
			IFile defFile = getOrderDefFile();
			if (defFile != null) {
				writeOrderDef(defFile, ordered);
				injectInclude(fileHandle);   // $(OBJS) 재조립도 여기서
			}
		}
	} else {
		// Option 꺼져 있으면 이전에 만들어진 order.def가 있으면 삭제 (옵션적)
		IFile defFile = getOrderDefFile();
		if (defFile != null && defFile.exists()) {
			deleteOrderDef(defFile);
		}
	}
}

/* ==================== 옵션/소스 읽기 ==================== */

private boolean isLinkOrderEnabled() {
	if (cfg == null) return false;
	ITool linker = findLinker();
	if (linker == null) return false;

	// A missing option or a BuildException counts as disabled.
	IOption opt = linker.getOptionBySuperClassId(OPTION_ENABLED_ID);
	if (opt == null) return false;

	try {
		return opt.getBooleanValue();
	} catch (BuildException e) {
		return false;
	}
}

@SuppressWarnings("unchecked")
private List<String> getOrderedSrcs() {
	if (cfg == null) return null;
	ITool linker = findLinker();
	if (linker == null) return null;

	IOption opt = linker.getOptionBySuperClassId(OPTION_ORDER_ID);
	if (opt == null) return null;

	Object v = opt.getValue();
	// Any non-List value, or an empty list, yields null; otherwise a new ArrayList copy is
	// returned.
	if (v instanceof List) {
		List<String> list = (List<String>) v;
		if (list.isEmpty()) return null;
		return new ArrayList<>(list);
	}
	return null;
}

private ITool findLinker() {
	// The C linker is preferred over the C++ linker, and only the first tool of each kind is used.
	ITool[] c   = cfg.getToolsBySuperClassId("com.hpec.toolchains.riscv.tool.c.linker");
	if (c.length > 0) return c[0];

	ITool[] cpp = cfg.getToolsBySuperClassId("com.hpec.toolchains.riscv.tool.cpp.linker");
	if (cpp.length > 0) return cpp[0];

	return null;
}

/* ==================== order.def 경로/쓰기 ==================== */

private IFile getOrderDefFile() {
	if (proj == null || cfg == null) return null;
	// For a configuration named Debug this resolves to Debug/order.def under the project.
	IPath buildDir = new Path(cfg.getName());
	IFolder folder = proj.getFolder(buildDir);
	return folder.getFile("order.def");
}

private void writeOrderDef(IFile defFile, List<String> orderedSrcs) {
	StringBuilder mk = new StringBuilder();
	mk.append("# GS32 Obj File Link Order - Generated\n");
	mk.append("OBJS_ORDERED := \\\n");

	// Every entry except the last ends with a backslash continuation; for example, src/a.c and
	// b.cpp give "./src/a.o \" and then "./b.o".
	for (int i = 0; i < orderedSrcs.size(); i++) {
	String objRel = toObjPath(orderedSrcs.get(i)); // ex) ./src/sub/main.o
		mk.append("    ").append(objRel);
		if (i < orderedSrcs.size() - 1) mk.append(" \\");
			mk.append("\n");
	}

	mk.append("\n");
	// Listed objects that also appear in OBJS come first, in list order, and the remaining OBJS
	// keep their original order; listed objects absent from OBJS are dropped.
	mk.append("OBJS := $(foreach f,$(OBJS_ORDERED),$(if $(filter $f,$(OBJS)),$f)) $(filter-out $(OBJS_ORDERED),$(OBJS))\n");

	try {
		byte[] content = mk.toString().getBytes(StandardCharsets.UTF_8);
		if (defFile.exists()) {
			defFile.setContents(new ByteArrayInputStream(content), true, false, null);
		} else {
			// create needs an existing parent, which is assumed to be a folder.
			ensureParentExists(defFile);
			defFile.create(new ByteArrayInputStream(content), true, null);
		}
	} catch (CoreException e) {
		// On failure the error is only printed, and the makefile is still patched; because the
		// line uses -include, make skips a missing order.def.
		e.printStackTrace(System.out);
	}
}

private void ensureParentExists(IFile file) throws CoreException {
	IFolder parent = (IFolder) file.getParent();
	if (!parent.exists()) {
		parent.create(true, true, null);
	}
}

private void deleteOrderDef(IFile defFile) {
	try {
		defFile.delete(true, null);
	} catch (CoreException e) {
		// 무시. 없으면 없는 채로 가자.
	}
}

/* ==================== top Makefile 패칭 ==================== */

private void injectInclude(IFile makefile) throws CoreException {
	String content;
	// The \A delimiter makes the whole stream a single token.
	try (Scanner s = new Scanner(makefile.getContents(), "UTF-8").useDelimiter("\\A")) {
		StringBuilder sb = new StringBuilder();
		while (s.hasNext()) sb.append(s.next());
		content = sb.toString();
	}

	// Reusing the file's own line ending keeps CRLF makefiles consistent.
	final String EOL = content.contains("\r\n") ? "\r\n" : "\n";

	// 1) include 라인 넣기
	String ANCHOR = "-include ../makefile.defs";
	// If neither anchor is found, no include is added, but the clean target is still patched.
	int idx = content.indexOf(ANCHOR);
	if (idx < 0) {
		ANCHOR = "-include objects.mk";
		idx = content.indexOf(ANCHOR);
	}
	if (idx >= 0) {
		// An anchor on a last line that has no line ending gets no include.
		int insPos = content.indexOf(EOL, idx);
		if (insPos >= 0) {
			insPos += EOL.length();
			String inject = EOL + "# Custom link order" + EOL +
						"-include order.def" + EOL;
			content = content.substring(0, insPos) + inject + content.substring(insPos);
		}
	}

	// 2) clean 타겟에 order.def 삭제 추가
	content = appendOrderDefToClean(content);

	makefile.setContents(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)),
				true, false, null);
}

// clean 타겟의 -$(RM) 줄 끝에 order.def 삭제 추가
private String appendOrderDefToClean(String content) {
	final String CLEAN_ANCHOR = "clean:";
	int cleanPos = content.indexOf(CLEAN_ANCHOR);
	if (cleanPos < 0) return content;

	int rmPos = content.indexOf("-$(RM)", cleanPos);
	if (rmPos < 0) return content;

	// Only the first -$(RM) after the first "clean:" is extended; stepping back over \r keeps CRLF
	// intact.
	int lineEnd = content.indexOf('\n', rmPos);
	if (lineEnd < 0) lineEnd = content.length();
	else if (lineEnd > rmPos && content.charAt(lineEnd - 1) == '\r') lineEnd--;

	String before = content.substring(0, lineEnd);
	String after  = content.substring(lineEnd);
	content = before + " order.def" + after;

	return content;
}

/* ==================== 경로 유틸 ==================== */

private static String toObjPath(String srcRel) {
	// "./objs/stdio/xxx.c" -> "./objs/stdio/xxx.o"
	int dot = srcRel.lastIndexOf('.');
	// For example, src/sub/main.c becomes src/sub/main and then ./src/sub/main.o.
	String noExt = (dot >= 0) ? srcRel.substring(0, dot) : srcRel;

	if (noExt.startsWith("./")) {
		return noExt + ".o";
	} else {
		return "./" + noExt + ".o";
	}
}

@Override
public String ensurePathIsGNUMakeTargetRuleCompatibleSyntax(String absoluteFilePath) {
	// Quotes are stripped before escaping, so the quote characters themselves are never escaped.
	absoluteFilePath = ensureUnquoted(absoluteFilePath); // 먼저 따옴표 제거

	absoluteFilePath = escapeWhitespaces(absoluteFilePath); // 공백처리

	return absoluteFilePath;
}

/* 
	* Return the path with surrounding single or double quotes removed, keeping a leading -l. 
	*/
public static String ensureUnquoted(String path) {
	String prefix = ""; // "-l"

	// For example, -l"my lib" becomes -lmy lib, with the -l prefix kept outside the stripped
	// quotes.
	if (path.startsWith("-l\"") || path.startsWith("-l'")) {
		prefix = "-l";
		path = path.substring(2);
	}

	// Quotes are removed only when the same kind of quote both opens and closes the path.
	boolean isDoubleQuoted = path.startsWith("\"") && path.endsWith("\"");
	boolean isSingleQuoted = path.startsWith("'") && path.endsWith("'");

	return prefix + (isDoubleQuoted || isSingleQuoted ? path.substring(1, path.length() - 1)
			: path);
}
}
