/*
 * Reads an EPUB zip archive and turns it into a list of chapters whose text is loaded only when
 * asked for. The first constructor lists the zip entries and then calls getChapters. getChapters
 * takes chapters from the NCX table of contents, and recheckChapters then reconciles them with the
 * OPF spine. Spine files that the contents skip are folded into neighbouring chapters as
 * additional text, the spine replaces the contents list outright, or as a last resort every HTML
 * entry becomes a chapter. getChapterText later loads each chapter, slicing files at id anchors
 * when a contents entry points into a fragment. Shared state includes the learned path prefix, the
 * used-file list and the spine kept for deferred loading.
 */
package com.welvolor.reader.epub;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Epub extends BaseEBook{
	
	private String epub_filename;
	private MyZip myZip;
	private ArrayList<MyZip.FileInfo_In_Zip> fileList;
	private long filesize;
	/**
	 * Set as soon as OPF parsing starts, so checkAdditioanlHtmlFiles never parses the OPF a second
	 * time, even after a failed attempt.
	 */
	private boolean opfChecked = false;
	private String tocFilename;
	private String opfFilename;
	private String tocHtmlFileForOpf;
	/**
	 * Zip paths already owned by some chapter. checkChapterAdditionalText appends to it, so one
	 * spine file is never merged into two chapters.
	 */
	private ArrayList<String> usedHtml;
	/**
	 * HTML of spine files that come before the first contents chapter. When present, it becomes an
	 * extra chapter at index 0.
	 */
	private String contentBeforeChapter = null;
	private String contentBeforeFirstTag = null;
	/**
	 * Once an OutOfMemoryError has been caught, further merging of additional text is skipped for
	 * the life of this object.
	 */
	private boolean isOutOfMemoryError = false;
	private boolean hasAddtionalText = false;
	/**
	 * A deferred range is stored in a chapter's additionalText as this tag plus "_i1|i2". For
	 * example "#MORE#_3|8" means spine files 4 to 7 are still to be loaded.
	 */
	private final String ADITIONAL_TEXT_TAG = "#MORE#";
	/**
	 * The spine chapter list, kept only when some range was deferred, so that getAdditionalText
	 * can resolve the indexes later.
	 */
	ArrayList<Chapter> opfChapters_addtional;
	private boolean checkOpfChaptersFromHtmlDone = false;
	/**
	 * Index of the first real chapter. It becomes 1 when the preamble chapter is inserted at 0.
	 */
	private int firstChapterPos = 0;
	/**
	 * Directory prefix, with its trailing slash, of the last entry that getChapter found by suffix
	 * match. It is reused to resolve the next bare href directly.
	 */
	String chapterPath = null;
	/**
	 * True when hrefs have been matching zip entries exactly, without any folder, so getChapter
	 * keeps using exact matching.
	 */
	boolean noPath = false;
	
	public Epub(String epub_filename) {
		this.epub_filename = epub_filename;
		inited = false;
		totalSize = -1;
		has_id_str = false;
		File f = new File(epub_filename);
		// If the path is not a regular file, nothing is opened and inited stays false.
		if(f.isFile()){
			filesize = f.length();
			try {
				myZip = new MyZip(epub_filename);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			try {
				if (myZip==null) {
					return;
				}
				// The file list must exist before getChapters, because every chapter lookup
				// resolves hrefs against it.
				getFileList();
				if (fileList==null || fileList.size()==0) {
					return;
				}
				getChapters();
				// inited becomes true only when the archive has entries and at least one chapter
				// was found. Any exception leaves it false.
				if (chapters==null) {
					return;
				}
				if (chapters.size()==0) {
					return;
				}
			} catch (Exception e) {
				return;
			}
			inited = true;
		}
	}
	
	//if "bookInfoOnly" is true, then Chapters will be left empty
	public Epub(String epub_filename, boolean bookInfoOnly) {
		// Starts as true and is cleared by an exception here. getChaptersFromOpf also sets it to
		// false when its own parsing fails. This constructor fills metadata and does not go
		// through getChapters.
		inited = true;
		try {
			this.epub_filename = epub_filename;
			myZip = new MyZip(epub_filename);
			getChaptersFromOpf(bookInfoOnly);
		} catch (Exception e) {
			inited = false;
		}
	}
	
	//获取压缩包文件列表
	public ArrayList<MyZip.FileInfo_In_Zip> getFileList() {
		// Read from the zip once and then cached.
		if (fileList==null) {
			fileList = myZip.getFileInfoOfZip();
		}
		return fileList;
	}
	
	//获取ncx目录文件的文件名
	private String getTocFilename() {
		if (tocFilename==null) {
			// An entry ending in "toc.ncx" wins immediately; otherwise the first ".ncx" entry is
			// used. For example, with "a.ncx" listed before "OEBPS/toc.ncx", the latter is chosen.
			// Matching ignores case, but the entry's original spelling is stored.
			for (MyZip.FileInfo_In_Zip item:getFileList()) {
				String filename = item.filename.toLowerCase();
				if (filename.endsWith("toc.ncx")) {
					tocFilename = item.filename;
					break;
				}else if (tocFilename==null && filename.endsWith(".ncx")) {
					tocFilename = item.filename;
				}
			}
		}
		return tocFilename;
	}
	
	//获取opf文件的文件名
	private String getOpfFilename() {
		if (opfFilename==null) {
			// Same rule as for the NCX: an entry ending in "content.opf" wins, otherwise the first
			// ".opf" entry.
			for (MyZip.FileInfo_In_Zip item:getFileList()) {
				String filename = item.filename.toLowerCase();
				if (filename.endsWith("content.opf")) {
					opfFilename = item.filename;
					break;
				}else if (opfFilename==null && filename.endsWith(".opf")) {
					opfFilename = item.filename;
				}
			}
		}
		return opfFilename;
	}
	
	//获取如果opf中文件缺少章节名，可以在其中找到其名字的html文件名
	private String getTocHtmlFileForOpf() {
		if (tocHtmlFileForOpf==null) {
			// Among HTML entries, one containing "toc." wins; otherwise the first one containing
			// "toc" anywhere is used. It supplies names for spine chapters that have none.
			for (MyZip.FileInfo_In_Zip item:getFileList()) {
				String filename = item.filename.toLowerCase();
				if (this.isHtmlFile(filename)) {
					if (filename.indexOf("toc.")!=-1) {
						tocHtmlFileForOpf = item.filename;
						break;
					}else if (tocHtmlFileForOpf==null && filename.indexOf("toc")!=-1) {
						tocHtmlFileForOpf = item.filename;
					}
				}
			}
		}
		return tocHtmlFileForOpf;
	}
	
	//获取章节列表
	@Override
	public ArrayList<Chapter> getChapters() {
		if (chapters==null) {
			// Built once. The NCX is read first, then recheckChapters may merge it with the OPF or
			// replace it.
			chapters = new ArrayList<Chapter>();
			if(getTocFilename()!=null)getChaptersFromToc();
			recheckChapters();
		}
		return chapters;
	}
	
	//根据toc.ncx获取章节列表
	private void getChaptersFromToc() {
		try {
			InputStream is = myZip.getFileStreamFromZip(getTocFilename());
			DocumentBuilderFactory mFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder mBuilder = mFactory.newDocumentBuilder();
			Document dom;
			// The stream is closed even when parsing throws.
			try { dom = mBuilder.parse(is); } finally { if (is!=null) is.close(); }
			Element ncx = dom.getDocumentElement();
			String cfilename,cname,id_Name;
			NodeList titles,authors,items,childsNodes;
			
			//书名
			titles = ncx.getElementsByTagName("docTitle");
			if (titles!=null && titles.getLength()>0) {
				childsNodes  = titles.item(0).getChildNodes();
				// The loop does not stop at a match, so the last "text" child of docTitle provides
				// the title.
				for(int i=0;i<childsNodes.getLength();i++){
					Node item = childsNodes.item(i);
					if ("text".equals(item.getNodeName().toLowerCase())) {
						try {
							bookName = item.getFirstChild().getNodeValue();
						} catch (Exception e) {}
					}
				}
			}
			
			//作者
			authors = ncx.getElementsByTagName("docAuthor");
			if (authors!=null && authors.getLength()>0) {
				childsNodes  = authors.item(0).getChildNodes();
				for(int i=0;i<childsNodes.getLength();i++){
					Node item = childsNodes.item(i);
					if ("text".equals(item.getNodeName().toLowerCase())) {
						try {
							author = item.getFirstChild().getNodeValue();
						} catch (Exception e) {}
					}
				}
			}
			
			String s_content = "content";
			String s_navlabel = "navlabel";	
			String s_navpoint = "navpoint";
			boolean ncxTag = false;
			
			// getElementsByTagName returns nested navPoints too, in document order, so
			// sub-chapters follow their parent as flat entries. If no plain navPoint exists,
			// "ncx:" prefixed names are tried, and the child-name constants get the same prefix.
			items  = ncx.getElementsByTagName("navPoint");
			if (items.getLength()==0) {
				items = ncx.getElementsByTagName("ncx:navPoint");
				if (items.getLength()>0) {
					s_content = "ncx:"+s_content;
					s_navlabel = "ncx:"+s_navlabel;
					s_navpoint = "ncx:"+s_navpoint;
					ncxTag = true;
				}
			}
			
			for(int i=0;i<items.getLength();i++){
				//章节
				try {
					cname = null;cfilename = null;
					id_Name = getNvPointId(items.item(i));
					boolean hasSubChapter = false;
					
					childsNodes  = items.item(i).getChildNodes();
					for(int j=0;j<childsNodes.getLength();j++){
						Node item = childsNodes.item(j);
						// Child names are lowercased, which is why the constants above are written
						// in lower case.
						String nodeName = item.getNodeName().toLowerCase();
						// Only the first content and the first navLabel of each navPoint are used.
						if (cfilename==null && s_content.equals(nodeName)) {
							cfilename = Uri.decode(getCFilename(item));
						}
						if (cname==null && s_navlabel.equals(nodeName)) {
							cname = getCName(item,ncxTag);
						}
						// A navPoint child means this entry has sub-chapters.
						if (s_navpoint.equals(nodeName)) {
							hasSubChapter = true;
						}
						
					}
					// getChapter returns null when the name is missing or the href matches no zip
					// entry. Such navPoints are dropped.
					Chapter chapter = this.getChapter(cfilename,cname);
					if (chapter!=null) {
						chapter.usedFiles.add(getFilename(cfilename));
						if (id_Name!=null) {
							chapter.id_Name = id_Name;
						}
						chapter.hasSubChapter = hasSubChapter;
						if (hasSubChapter) {
							// Parent entries get a leading "*" on their name.
							chapter.name = "*"+chapter.name;
						}
						chapters.add(chapter);
					}
				} catch (Exception e) {}
				
			}
		} catch (Exception e) {}
	}
	
	//根据opf文件获取书籍信息和章节列表
	private void getChaptersFromOpf(boolean bookInfoOnly) {
		try {
			// Set before any parsing, so a broken OPF is not retried by checkAdditioanlHtmlFiles.
			opfChecked = true;
			InputStream is = myZip.getFileStreamFromZip(getOpfFilename());
			DocumentBuilderFactory mFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder mBuilder = mFactory.newDocumentBuilder();
            Document dom;
            try { dom = mBuilder.parse(is); } finally { if (is!=null) is.close(); }
            Element root = dom.getDocumentElement();
            NodeList titles,authors,items;
            Node item;
            
            //书名
			titles = root.getElementsByTagName("dc:title");
			if (titles!=null && titles.getLength()>0 && titles.item(0).getFirstChild()!=null) {
				bookName = titles.item(0).getFirstChild().getNodeValue();
			}
			
			//概述
			try {
				NodeList descriptions = root.getElementsByTagName("dc:description");
				if (descriptions!=null && descriptions.getLength()>0) {
					description = getDescription(descriptions.item(0));
				}
			} catch (Exception e) {}
			
			//作者
			try {
				authors = root.getElementsByTagName("dc:creator");
				if (authors!=null && authors.getLength()>0) {
					author = authors.item(0).getFirstChild().getNodeValue();
				}
			} catch (Exception e) {}
			
			//系列、部类
			try {
				// categories is rebuilt from scratch on every OPF parse.
				categories.clear();
				NodeList series = root.getElementsByTagName("meta");
				if (series!=null && series.getLength()>0) {
					boolean isSeriesName,isSeriesIndex;
					String seriesName;
					String seriesIndexStr = null;
					for (int i=0;i<series.getLength();i++) {
						Node node = series.item(i);
						isSeriesName = false;
						isSeriesIndex = false;
						seriesName = null;
						// Attributes are searched by name because their order varies. A meta
						// element is either a series name or a series index, and in both cases the
						// value comes from its content attribute.
						for (int j=0;j<node.getAttributes().getLength();j++) {
							String tag = node.getAttributes().item(j).getNodeName();
							if (tag.equals("name")) {
								String value = node.getAttributes().item(j).getNodeValue();
								if (value.equals("calibre:series")) {
									isSeriesName = true;
								}else if (value.equals("calibre:series_index")) {
									isSeriesIndex = true;
								}
							}
							if (tag.equals("content")) {
								seriesName = node.getAttributes().item(j).getNodeValue();
							}
						}
						if (isSeriesName && seriesName!=null) {
							// Series are wrapped as "<name>", and the first index as "#n#". The
							// index is appended only if a series was found. For example, series
							// "Foundation" with index "2" gives ["<Foundation>", "#2#"].
							categories.add("<"+seriesName+">");
						}else if (seriesIndexStr==null && isSeriesIndex && seriesName!=null) {
							seriesIndexStr = "#"+seriesName+"#";
						}
					}
					if (categories.size()>0 && seriesIndexStr!=null) {
						categories.add(seriesIndexStr);
					}
				}
				NodeList subjects = root.getElementsByTagName("dc:subject");
				if (subjects!=null && subjects.getLength()>0) {
					String category;
					for (int i=0;i<subjects.getLength();i++) {
						category = subjects.item(i).getFirstChild().getNodeValue().trim();
						// Subjects that are empty, or exactly "<", are ignored.
						if (category.length()>0 && !category.equals("<")) {
							categories.add(category);
						}
					}
				}
			} catch (Exception e) {}
			
			//只需要书名、作者的，在这里就可以结束了。
			if(bookInfoOnly){
				return;
			}
			
			//章节文件名、名称 部分
			try {
				//章节第一步，获取章节文件名有id的
				ArrayList<Chapter> opfChapters = new ArrayList<Chapter>();
				
				// When "tours" elements exist, chapters come from "site" elements, using their
				// title and href attributes, instead of from the spine.
				NodeList spineNodes = root.getElementsByTagName("tours");
				if (spineNodes!=null && spineNodes.getLength()>0) {
					items = root.getElementsByTagName("site");
					if (items!=null) {
						String cname,cfilename;
						for(int i=0;i<items.getLength();i++){
							cname = null;cfilename = null;
							item = items.item(i);
							//属性的顺序是可变的，所以按名称查找
							for (int j=0;j<item.getAttributes().getLength();j++) {
								if (item.getAttributes().item(j).getNodeName().equals("title")) {
									cname = item.getAttributes().item(j).getNodeValue();
								}
								if (item.getAttributes().item(j).getNodeName().equals("href")) {
									cfilename = Uri.decode(item.getAttributes().item(j).getNodeValue());
								}
							}
						
							Chapter opfChapter = this.getChapter(cfilename,cname);
							if (opfChapter!=null) {
								opfChapter.usedFiles.add(this.getFilename(cfilename));
								opfChapters.add(opfChapter);
							}
						}	
					}
				}else{
					//按spine获取章节
					spineNodes = root.getElementsByTagName("spine");
					if (spineNodes==null || spineNodes.getLength()==0) {
						spineNodes = root.getElementsByTagName("opf:spine");
					}
					if (spineNodes!=null && spineNodes.getLength()>0) {
						// Manifest entries are stored only when they have both an id and an href.
						HashMap<String,String> manifest = new HashMap<String,String>();//要建立一个manifest，key是id，value是name
						//获取manifest
						items = root.getElementsByTagName("item");
						if (items==null || items.getLength()==0) {
							items = root.getElementsByTagName("opf:item");
						}
						if (items!=null) {
							String cname,cfilename;
							for(int i=0;i<items.getLength();i++){
								cname = null;cfilename = null;
								item = items.item(i);
								for (int j=0;j<item.getAttributes().getLength();j++) {
									if (item.getAttributes().item(j).getNodeName().equals("id")) {
										cname = item.getAttributes().item(j).getNodeValue();
									}
									if (item.getAttributes().item(j).getNodeName().equals("href")) {
										cfilename = Uri.decode(item.getAttributes().item(j).getNodeValue());
									}
								}
								if (cname!=null && cfilename!=null) {
									manifest.put(cname, cfilename);
								}
							}
						}
						//获取spine后生成章节列表
						items = root.getElementsByTagName("itemref");
						// Spine itemrefs are resolved through the manifest, in spine order. An
						// idref with no manifest entry is skipped.
						if (items==null || items.getLength()==0) {
							items = root.getElementsByTagName("opf:itemref");
						}
						if (items!=null) {
							String cname,cfilename;
							for(int i=0;i<items.getLength();i++){
								cname = null;cfilename = null;
								item = items.item(i);
								for (int j=0;j<item.getAttributes().getLength();j++) {
									if (item.getAttributes().item(j).getNodeName().equals("idref")) {
										cname = item.getAttributes().item(j).getNodeValue();
									}
								}
								if (cname!=null) {
									//进一步根据manifest
									if (manifest.containsKey(cname)) {
										cfilename = Uri.decode(manifest.get(cname));
										Chapter opfChapter = this.getChapter(cfilename, cname);
										if (opfChapter!=null) {
											opfChapter.usedFiles.add(this.getFilename(cfilename));
											// Spine chapters are named by their 1-based position,
											// so the third becomes "3". adjustOpfChapter later
											// renames names shorter than three characters, which
											// covers "1" to "99" but not "100".
											opfChapter.name = ""+(opfChapters.size()+1);
											opfChapters.add(opfChapter);
										}
									}
								}
							}
						}
					}
				}
				
				//到此判断，opfChapters里是章节文件，各章节未考虑合并拆解问题。
				//考虑到目录里章节在opf中间时，说明目录记录过于局限，需要合并解析。
				if (opfChapters.size()>0) {
					//设置一些opf中才有目标信息
					NodeList refNodes = root.getElementsByTagName("reference");
					// Guide references with both href and title are kept. adjustOpfChapter uses
					// their titles.
					references = null;
					if (refNodes!=null) {
						references = new ArrayList<Reference>();
						Reference ref = null;
						String href,title;
						for (int i=0;i<refNodes.getLength();i++) {
							href = null;title = null;
							Node rnode = refNodes.item(i);
							for (int j=0;j<rnode.getAttributes().getLength();j++) {
								if (rnode.getAttributes().item(j).getNodeName().equals("href")) {
									href = Uri.decode(rnode.getAttributes().item(j).getNodeValue());
								}
								if (rnode.getAttributes().item(j).getNodeName().equals("title")) {
									title = rnode.getAttributes().item(j).getNodeValue();
								}
							}
							if (href!=null && title!=null) {
								ref = new Reference();
								ref.href = href;
								ref.title = title;
								references.add(ref);
							}
						}	
					}
					int size = chapters.size();
					// The contents list is kept, and spine files are folded into it, when it is
					// non-empty and either has at least two chapters or the spine has at most two
					// files. Otherwise the spine list replaces it. For example, one contents
					// chapter against ten spine files means the spine wins.
					if (size!=0 && (chapters.size()>=2 || opfChapters.size()<=2)) {
						// 确定opf不如目录分解得细，或本身opf很粗糙，则将目录的细章节并入opf粗章节中。
						for (int i=0;i<chapters.size();i++) {
							//将目录分解后的子章节归纳到opf主章节中，这样有助于处理额外添加的文件
							boolean lastChapter = false;
							if (i==chapters.size()-1) {
								lastChapter = true;
							}
							Chapter c1 = chapters.get(i);
							Chapter c2 = lastChapter?null:chapters.get(i+1);
							// i1 and i2 are the spine positions of this chapter and the next one.
							// For the last chapter, i2 is the spine size, so all trailing files go
							// to it.
							int i1 = getOpfIndex(opfChapters,c1.filename);
							int i2 = lastChapter?opfChapters.size():getOpfIndex(opfChapters,c2.filename);
							// If the chapter two ahead sits in the spine before i2, contents order
							// and spine order disagree, so the merge is cancelled. For example,
							// i1=2, i2=7 and i3=4 set i2 to 2, and nothing is merged.
							if ((i2-i1)>1 && i < chapters.size()-2) {
								//i1和i2之间的文件（且不包括i2）不属于c1，但，如果在它们之间发现了c3，就直接将c1与原i1合并。
								Chapter c3 = chapters.get(i+2);
								int i3 = getOpfIndex(opfChapters,c3.filename);
								if (i3!=-1 && i3<i2) {
									i2 = i1;
								}
							}
							// Only files strictly between i1 and i2 are merged into c1.
							checkChapterAdditionalText(opfChapters,c1,i1,i2,false,false);
							if (i==0) {
								//内容前，这部分是一般是无用的文件引起
								checkChapterAdditionalText(opfChapters,c1,-1,i1,true,false);
							}
						}
					}else{
						//先补全opfChapters章节名
						this.checkOpfChaptersFromHtml(opfChapters);
						//确立opf的粒度更细，或本身opf就很细，所以目录没用了，抛弃。
						for (Chapter c:opfChapters) {
							this.adjustOpfChapter(c);
						}
						chapters = opfChapters;
					}
					
					if (contentBeforeChapter!=null) {
						// The preamble becomes its own chapter at index 0, already loaded with its
						// text and size, named after the book.
						chapters.add(0,new Chapter(getBookName(), "", contentBeforeChapter, contentBeforeChapter.length()));
						firstChapterPos ++;
					}
					
					if(hasAddtionalText){
						opfChapters_addtional = opfChapters;
					}
					
				}
				
			} catch (Exception e) {
				inited = false;
			}
            
		} catch (Exception e) {
			inited = false;
		}
	}
	
	/**
	 * Merges the HTML of spine files between positions i1 and i2 into c1.additionalText, or into
	 * contentBeforeChapter when isContentBeforeChapter is set. forceLoad is used when a deferred
	 * range is finally being loaded.
	 */
	private void checkChapterAdditionalText(ArrayList<Chapter> opfChapters,
			Chapter c1,int i1, int i2, boolean isContentBeforeChapter,boolean forceLoad) {
		if(isOutOfMemoryError){
			return;
		}
		try {
			// The preamble case needs i2>i1, which for i1=-1 means any i2 of 0 or more. The normal
			// case needs both positions in the spine and at least one file between them.
			if ( (isContentBeforeChapter && i2>i1) || (i1!=-1 && i2!=-1 && i2-i1>1) ) {
				Chapter cx;
				StringBuilder sb = new StringBuilder();
				for (int j=i1+1;j<i2;j++) {
					if (j>=0 && j<=opfChapters.size()-1) {
						boolean loadAdditionalLater = false;
						// More than two files in between (i2-i1>3) are deferred unless loading is
						// forced or this is the preamble. For example, i1=1 and i2=5 defers files
						// 2 to 4, while i1=1 and i2=4 loads files 2 and 3 now.
						if (!forceLoad && !isContentBeforeChapter && i2-i1>3) {
							loadAdditionalLater = true;
						}
						cx = opfChapters.get(j);
						if (isContentBeforeChapter 
								|| forceLoad 
								|| this.getUsedHtml().indexOf(cx.filename)==-1) {
							// A forced load repeats a range that was already recorded in usedHtml
							// and usedFiles on the first pass, so it is not recorded again.
							if (!forceLoad) {
								this.getUsedHtml().add(cx.filename);
								c1.usedFiles.add(this.getFilename(cx.filename));
							}
							if (!loadAdditionalLater) {
								// An anchor named after the bare file name precedes each merged
								// file's HTML.
								sb.append("<a name="+getFilename(cx.filename)+">");
								sb.append(getChapterHtml(cx.filename));
							}else {
								if (sb.length()==0) {
									// The marker is written once per range, even though every file
									// in the range is registered.
									sb.append(ADITIONAL_TEXT_TAG+"_"+i1+"|"+i2);
								}
								hasAddtionalText = true;
							}
						}
					}
				}
				if (sb.length()>1) {
					if (isContentBeforeChapter) {
						contentBeforeChapter = sb.toString();
					}else {
						// A forced load replaces the marker with the real text. Otherwise the text
						// is appended to what the chapter already has.
						c1.additionalText = forceLoad?sb.toString():(c1.additionalText+sb.toString());
					}
				}
			}
		} catch (OutOfMemoryError e) {
			isOutOfMemoryError = true;
			System.gc();
		}
		
	}

	private void checkOpfChaptersFromHtml(ArrayList<Chapter> opfChapters) {
		// Runs at most once per book.
		if (checkOpfChaptersFromHtmlDone) {
			return;
		}
		
		checkOpfChaptersFromHtmlDone = true;
		
		if (this.getTocHtmlFileForOpf()==null) {
			return;
		}
		
		try {
			InputStream is = this.getInputStream(getTocHtmlFileForOpf());
			String text = this.inputStream2String(is);
			is.close();
			// Files of 50000 characters or more are not searched.
			if (text.length()<50000) {
				int i,e1,e2;
				String filename,line;
				for (Chapter c:opfChapters) {
					filename = c.filename;
					// Only the bare file name is searched for in the contents HTML text.
					if (filename.indexOf("/")!=-1) {
						filename = filename.substring(filename.lastIndexOf("/")+1);
					}
					i = text.indexOf(filename);
					if (i!=-1) {
						// The name is taken from the text line containing the file name. It starts
						// two characters after the previous newline, has its HTML stripped and its
						// line breaks removed. A match within the first three characters of the
						// text is ignored.
						e1 = text.lastIndexOf("\n",i);
						e2 = text.indexOf("\n",i);
						if (e1>2 && e2>0) {
							line = text.substring(e1+2,e2);
							c.name = Html.fromHtml(line).toString();
							c.name = c.name.replace("\n", "").replace("\r", "");
						}
					}
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * Returns the first exact filename match in the spine, or -1 when the file is not part of the
	 * spine.
	 */
	private int getOpfIndex(ArrayList<Chapter> opfChapters,String filename) {
		for (int i=0;i<opfChapters.size();i++) {
			if(opfChapters.get(i).filename.equals(filename)){
				return i;
			}
		}
		return -1;
	}

	//补全opf中缺少的章节标题
	private Chapter adjustOpfChapter(Chapter c) {
		// Only applies to chapters without an id tag whose names are shorter than three
		// characters, which is typically the numeric spine names. The reference href must equal
		// the chapter's resolved zip path exactly, and its title must be longer than one
		// character; otherwise the book name is used.
		if (c.id_Tag==null && c.name.length()<3) {
			try {
				boolean finded = false;
				if (references!=null) {
					//有标题的取标题
					Reference r;
					for (Iterator<Reference> iterator = references.iterator(); iterator.hasNext();) {
						r = iterator.next();
						if (r.href.equals(c.filename) && r.title.length()>1){
							c.name = r.title;
							finded = true;
							break;
						}
					}
				}
				if (finded==false) {
					//没有标题的取书名
					if (c.name.length()<3) {
						c.name = getBookName();
					}
				}
			} catch (Exception e) {}
		}
		return c;
	}
	
	private void recheckChapters(){
		checkAdditioanlHtmlFiles();
	}
	
	private void checkAdditioanlHtmlFiles() {
		//如果没有成功的opf解析，就先解析
		if (this.opfChecked==false && this.getOpfFilename()!=null) {
			this.getChaptersFromOpf(false);
		} 
		// Last resort: every HTML entry, in zip order, becomes an unloaded chapter named by its
		// 1-based position.
		if(chapters.size()==0){
			//如果opf也解析不了，就用最笨的方法，有时不止有章节，插图、广告也会被算为章节
			for (MyZip.FileInfo_In_Zip item:getFileList()) {
				if (isHtmlFile(item.filename)) {
					chapters.add(new Chapter(""+(chapters.size()+1), item.filename,"UN_LOAD_TAG", item.size));
				}
			}
		}
		// Clears the whole-file cache used by getFileText.
		fileTexts = null;
	}
	
	private ArrayList<String> getUsedHtml() {
		return this.getUsedHtml(false);
	}
	/**
	 * Built lazily from the current chapter filenames. Later additions are kept until a forced
	 * refresh rebuilds the list from chapters.
	 */
	private ArrayList<String> getUsedHtml(boolean forceReresh) {
		if (this.usedHtml==null || forceReresh) {
			this.usedHtml = new ArrayList<String>();
			for (Chapter c:this.chapters) {
				this.usedHtml.add(c.filename);
			}
		}
		return this.usedHtml;
	}
	
	private boolean isHtmlFile(String filename) {
		// getFileExt lowercases the extension, so the check ignores case.
		String ext = getFileExt(filename);
    	return (ext.equals(".htm") || ext.equals(".html") || ext.equals(".xhtml"));
	}
	
	private String getNvPointId(Node item) {
		for (int j=0;j<item.getAttributes().getLength();j++) {
			if (item.getAttributes().item(j).getNodeName().equals("id")) {
				return item.getAttributes().item(j).getNodeValue();
			}
		}
		return null;
	}
	
	/**
	 * Uses the value of the first attribute, whatever its name. In NCX content elements this is
	 * normally src.
	 */
	private String getCFilename(Node item){
		String cfilename = null;
		if (item.getAttributes().getLength()>0) {
			cfilename = item.getAttributes().item(0).getNodeValue();
		}
		return cfilename;
	}
	
	private String getCName(Node item,boolean ncxTag) {
		NodeList childsNodesB;String s_text;
		try {
			if (ncxTag) {
				s_text = "ncx:text";
			}else {
				s_text = "text";
			}
			childsNodesB = item.getChildNodes();
			for(int k=0;k<childsNodesB.getLength();k++){
				Node itemB = childsNodesB.item(k);
				// Unlike the lowercased comparisons in getChaptersFromToc, the text element name
				// is matched exactly here.
				if (s_text.equals(itemB.getNodeName())) {
					return itemB.getFirstChild().getNodeValue();
				}
			}
		} catch (Exception e) {}
		return null;
	}
	
	/**
	 * Set when any chapter href carries a fragment. getTotalSize then measures whole files instead
	 * of chapter sizes.
	 */
	private boolean has_id_str = false;
	/**
	 * Resolves a relative href to a zip entry and builds an unloaded chapter. Both href and name
	 * are required.
	 */
	private Chapter getChapter(String cfilename,String cname) {
		//根据相对内部路径来获取章节
		if (cfilename==null || cname==null) {
			return null;
		}
		int tag = cfilename.indexOf("#");
		Chapter chapter = null;
		if (tag==-1){	//注，这里有一个问题，当从opf生成的章节，其文件通常没有后缀即相对路径
			// The leading slash ensures a suffix match only hits whole file names. For example,
			// "ch1.html" matches "OEBPS/ch1.html" but not "OEBPS/xch1.html".
			String filenameB = "/"+cfilename;
			String filenameC;
			long size = -1;
			if (chapterPath!=null) {
				filenameC = chapterPath + cfilename;
			}else {
				filenameC = null;
			}
			for (MyZip.FileInfo_In_Zip item:getFileList()) {
				if(noPath){
					//noPath==true，说明该epub里都是直接用文件名，沿用上一次的成功经验
					if (item.filename.equals(cfilename)) {
						cfilename = item.filename;
						size = item.size;
						break;
					}
				}else if (filenameC==null) {
					//filenameC用来存储历史经验，如果有了，就直接使用filenameC，没有，再使用filenameB
					if (item.filename.endsWith(filenameB)) {
						cfilename = item.filename;
						size = item.size;
						chapterPath = item.filename.substring(0, item.filename.lastIndexOf("/")+1);
						noPath = false;
						break;
					}
				}else if (item.filename.equals(filenameC)) {
					cfilename = item.filename;
					size = item.size;
					break;
				}
			}
			if (size==-1) {
				// When the learned strategy fails, the prefix is dropped and a second pass tries
				// exact equality, or suffix matching. noPath records whether that match was exact.
				chapterPath = null;//不存在有的文件夹有的无的情况
				for (MyZip.FileInfo_In_Zip item:getFileList()) {
					if((!noPath && item.filename.equals(cfilename))
							|| ((noPath || filenameC!=null) && item.filename.endsWith(filenameB))) {
						noPath = cfilename.equals(item.filename);
						cfilename = item.filename;
						size = item.size;
						break;
					}
				}
			}
			
			
			if (size!=-1) {
				chapter = new Chapter(cname, cfilename,"UN_LOAD_TAG", size);
			}
		}else {
			has_id_str = true;
			// For "ch1.html#sec2", the id "sec2" becomes the chapter's id tag and "ch1.html" is
			// matched exactly or by suffix.
			String id_str = cfilename.substring(tag+1);
			cfilename = cfilename.substring(0, tag);
			
			//看看cfilename在不在列表中存在
			long size = -1;
			for (MyZip.FileInfo_In_Zip item:getFileList()) {
				if (item.filename.equals(cfilename) || item.filename.endsWith("/"+cfilename)) {
					cfilename = item.filename;
					size = item.size;
					break;
				}
			}
			if (size!=-1) {
				chapter = new Chapter(cname, cfilename,"HAS_ID_TAG", size);
				chapter.id_Tag = id_str;
			}
		}
		return chapter;
	}
	
	private String getChapterTextWithIDTag(int chapterId) {
		return this.getChapterTextWithIDTag(chapterId, false);
	}
	
	/**
	 * Returns the part of the chapter's file from this chapter's anchor up to the next chapter's
	 * anchor when both are in the same file. With contentBeforeTagOnly set, it returns only the
	 * text in front of the anchor, or null.
	 */
	private String getChapterTextWithIDTag(int chapterId,boolean contentBeforeTagOnly) {
		String text;
		String cfilename = getChapters().get(chapterId).filename;
		String id_str = getChapters().get(chapterId).id_Tag;
		String id_str_next = null;
		if (chapterId<getChapters().size()-1) {
			id_str_next = getChapters().get(chapterId+1).id_Tag;
		}
		text = getFileText(cfilename);
		try {
			int i = 0;
			if (id_str!=null) {
				// Searches for id="x", then name="x", then any quoted "x" when the id has at least
				// three characters.
				i = text.indexOf("id=\""+id_str+"\"");
				if (i==-1) {
					i = text.indexOf("name=\""+id_str+"\"");
				}
				if (i==-1 && id_str.length()>=3) {
					//有时前后的符号不一致，只按引号包围的id_str查找
					i = text.indexOf("\""+id_str+"\"");
				}
				
				// For the first real chapter, an anchor more than 100 characters in records the
				// text in front of it, if that has at least 40 visible characters.
				if (chapterId==this.firstChapterPos && i>100) {
					contentBeforeFirstTag = getTextBeforeTag(text, i,40);
				}
			}
			// When the previous chapter lives in another file, the text before the anchor is kept
			// separate only if the anchor is far in. That means past 500, or past 100 and past a
			// quarter of the file, with enough text in front of it. Otherwise the slice starts at
			// 0. For example, an anchor at 300 in a 2000-character file gives 0.
			if (i>0 && chapterId>0 && !getChapters().get(chapterId-1).filename.equals(getChapters().get(chapterId).filename)) {
				//这个id_str 在原文件的中部，那么前部的内容就不应为空
				if (i>500 || (i>100 && i>text.length()/4)) {
					String beforeTag = getTextBeforeTag(text, i,20);
					if (beforeTag!=null) {
						if (contentBeforeTagOnly) {
							return beforeTag;
						}
					}else{
						i = 0;
					}
				}else {
					i = 0;
				}
			}
			if (contentBeforeTagOnly) {
				return null;
			}
			// An anchor that was not found (i = -1) skips slicing, so the whole file is used.
			if (i!=-1) {
				int i2 = -1;
				if (chapterId < getChapters().size()-1
						&& getChapters().get(chapterId+1).filename.equals(getChapters().get(chapterId).filename)) {
					//下一个id在同一文件中，截取到下一个id所在标签之前
					int j = -1;
					if (chapterId < getChapters().size()-1) {
						if (id_str_next!=null) {
							// The slice ends at the quoted next id. Failing that, it ends at the
							// next " id=" attribute that is not on an "a" tag.
							j = text.indexOf("\""+id_str_next+"\"",i);
						}
						if (j==-1) {
							j = text.indexOf(" id=",i);
							while (j!=-1) {
								int tmp = text.lastIndexOf("<", j);
								if (tmp!=-1 && text.charAt(tmp+1)=='a') {
									j = text.indexOf(" id=",j+1);
								}else {
									break;
								}
							}
						}
					}
					if (j!=-1) {
						// Cuts back to the "<" that opens the tag holding the next anchor.
						i2 = text.lastIndexOf("<",j);
						if (i2==-1) {
							i2 = text.lastIndexOf("\n",j)+2;
						}
					}
				}
				if (i2==-1) {
					i2 = text.length();
				}
				// The slice starts at the "<" of the tag holding this anchor, so the tag itself is
				// kept.
				int i3 = text.lastIndexOf("<",i);
				if (i3!=-1) {
					i = i3;
				}else{
					i3 = text.lastIndexOf("\n",i)+2;
					if (i3>5) {
						i = i3;
					}
				}
				text = text.substring(i, i2);
			}
			if (!getAdditionalText(getChapters().get(chapterId)).equals("")) {
				text = buildString(text,getAdditionalText(getChapters().get(chapterId)));
			}
		} catch (OutOfMemoryError e) {
			isOutOfMemoryError = true;
			System.gc();
		}
		// The chapter size becomes the length of the loaded slice.
		getChapters().get(chapterId).size = text.length();
		return text;
	}
	
	private String getAdditionalText(Chapter c) {
		String text = c.additionalText;
		
		//带延后加载标记的，按记录的范围载入附加内容
		if (text.startsWith(ADITIONAL_TEXT_TAG)) {
			// Parses the deferred range from the marker. For example, "#MORE#_3|8" gives i1=3 and
			// i2=8, and the forced load replaces the marker with the HTML of spine files 4 to 7.
			int i1 = Integer.valueOf(text.substring(text.indexOf("_")+1,text.indexOf("|")));
			int i2 = Integer.valueOf(text.substring(text.indexOf("|")+1));
			checkChapterAdditionalText(opfChapters_addtional,c,i1,i2,false,true);
		}
		
		return c.additionalText;
	}
	
	private String getTextBeforeTag(String text,int i,int miniTextLength) {
		String text_before_tag = null;
				
		//如果不从body开始就会掉进javascript中 
		int j = text.indexOf("<body");
		if (j!=-1) {
			j = text.indexOf(">", j)+1;
		}
		if (j==-1) {
			j = 0;
		}
		
		int i2;
		i2 = text.lastIndexOf("<",i);
		if (i2==-1) {
			i2 = text.lastIndexOf("\n",i)+2;
		}
		if (i2>j) {
			text_before_tag = text.substring(j, i2);
			
			// The text in front is dropped when it is under 80 raw characters and its visible text
			// is shorter than miniTextLength.
			if (text_before_tag.length()<80 && Html.fromHtml(text_before_tag).toString().length()<miniTextLength) {
				text_before_tag = null;
			}
		}
		return text_before_tag;
	}
	
	private HashMap<String, String> fileTexts;
	/**
	 * Whole file text is cached by zip path, so several id-tagged chapters in one file read it
	 * only once.
	 */
	private String getFileText(String cfilename) {
		String text;
		if (fileTexts==null) {
			fileTexts = new HashMap<String, String>();
		}
		if(fileTexts.containsKey(cfilename)){
			text = fileTexts.get(cfilename);
		}else{
			text = getChapterHtml(cfilename);
			fileTexts.put(cfilename, text);
		}
		return text;
	}
	
	public String getFilenameWithPath(String short_Filename) {
		// Decoded and case-insensitive, matching an exact path or a "/name" suffix. The entry's
		// original spelling is returned.
		short_Filename = Uri.decode(short_Filename).toLowerCase();
		for (MyZip.FileInfo_In_Zip item:getFileList()) {
			String returnItem = item.filename.toLowerCase();
			if (returnItem.equals(short_Filename) || returnItem.endsWith("/"+short_Filename)) {
				return item.filename;
			}
		}
		return null;
	}
	
	@Override
	public String getBookName(){
		String s;
		if (bookName!=null && !bookName.equals("title") && !bookName.equals("")) {
			s = bookName.trim();
		}else{
			// Without a usable title, the file name is parsed as "Title - Author". For example,
			// "Dune - Frank Herbert.epub" gives "Dune", and getAuthor gives "Frank Herbert". The
			// length check requires at least one character after " - ".
			s = getOnlyFilename(epub_filename);
			int i = s.indexOf(" - ");
			if (i!=-1 && s.length()-i>3) {
				//文件名可能是“书名 - 作者”的形式
				s = s.substring(0, i);
			}
		}
		return s;
	}
	
	@Override
	public String getAuthor(){
		String s;
		if (author!=null && !author.equals("author")) {
			s = author.trim();
		}else{
			s = getOnlyFilename(epub_filename);
			int i = s.indexOf(" - ");
			if (i!=-1 && s.length()-i>3) {
				s = s.substring(i+3);
			}else{
				s = "";
			}
		}
		return s;
	}
	
	
	@Override
	public boolean isInited() {
		return inited;
	}
	
	private String getChapterHtml(int id) {
		return getChapterHtml(getChapters().get(id).filename);
	}
	private String getChapterHtml(String filename) {
		// Returns "" when the entry cannot be read.
		String text = "";
		try {
			InputStream is = myZip.getFileStreamFromZip(filename);
			text = inputStream2String(is);
			if (text==null) {
				text = "";
			}
			is.close();
		} catch (Exception e) {} 
		return text;
	}
	
	
	//总大小
	@Override
	public long getTotalSize(){
		// -1 means not yet computed. When fragments are in use, the sizes of all HTML and XML
		// entries are summed, because chapter sizes are only slices.
		if (totalSize==-1) {
			totalSize = 0;
			if(has_id_str){
				String ext;
				for (MyZip.FileInfo_In_Zip item:getFileList()) {
					ext = getFileExt(item.filename);
					
					if (ext.equals(".htm") || ext.equals(".html") ||
							ext.equals(".xml") || ext.equals(".xhtml")) {
						totalSize += item.size;
					}
				}	
			}else{
				for (Chapter chapter:getChapters()) {
					totalSize += chapter.size;
				}
			}
		}
		return totalSize;
	} 
	
	
	public InputStream getInputStream(String filename){
		return myZip.getFileStreamFromZip(filename);
	}

	@Override
	public String getChapterText(int id) {
		String text;
		// An out-of-range id returns "".
		if (id<0 || id>=this.getChapters().size()) {
			return "";
		}
		text = getChapters().get(id).text;
		try {
			if (text.equals("UN_LOAD_TAG")) {
				// A whole-file chapter followed by an id-tagged chapter is sliced, so it ends
				// before the next anchor. Otherwise the whole file plus its merged text is
				// returned.
				if(this.nextChapterHasID_Tag(id)){
					text = getChapterTextWithIDTag(id);
				}else{
					text = buildString(getChapterHtml(id),getAdditionalText(getChapters().get(id)));
				}
			}else {
				if (text.equals("HAS_ID_TAG")) {
					text = getChapterTextWithIDTag(id);
					
					text = getMoreContentFromNextID_Tag(id, text);
				}
			}
			// Storing the result replaces the marker, so later calls return the loaded text
			// directly.
			getChapters().get(id).text = text;
		} catch (OutOfMemoryError e) {
			isOutOfMemoryError = true;
			System.gc();
		}
		return text;
	}

	private String getMoreContentFromNextID_Tag(int id, String text) {
		if (nextChapterHasID_Tag(id)) {	//确有了一个id_str
			// Only when the next anchor is in another file: that file's text in front of the
			// anchor is appended after a line break.
			if(!getChapters().get(id+1).filename.equals(getChapters().get(id).filename)){
				//下一个id_str在另一个文件中，把该文件中id之前的内容接到本章后面
				String moreContent = getChapterTextWithIDTag(id+1,true);
				if (moreContent!=null) {
					text = buildString(text,"<br>",moreContent);
				}
			}
		}
		return text;
	}

	private boolean nextChapterHasID_Tag(int id) {
		if(id<getChapters().size()-1 && getChapters().get(id+1).id_Tag!=null){
			return true;
		}
		return false;
	}
	
	@Override
	public Html.ImageGetter getImageGetter(){
		//HTML中图片标签 <img src='images/icon.png'> 直接传图片的相对路径
		//因为相对路径与zip中的路径的问题
		//需要到zip中搜索，再创建Bitmap
		if (imageGetter==null) {
			// Created once. It resolves an img source to a zip entry, retrying with the bare file
			// name, and decodes the image at half size. It returns null on any failure.
			imageGetter = new Html.ImageGetter() {
				@Override
				public Drawable getDrawable(String source) {
					try {
						String imageFile = getFilenameWithPath(source);
						if (imageFile==null && !getFilename(source).equals(source)) {
							//如果找不到带相对路径的，那么就取文件名再来一次，有时一些文件的图片没有路径……
							imageFile = getFilenameWithPath(getFilename(source));
						}
						if(imageFile!=null){
							InputStream is = getInputStream(imageFile);
							Bitmap bm = getStreamBitmap(is);
							Drawable drawable = new BitmapDrawable(bm);
					        // set bounds
					        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
					        is.close();
					        
					        return drawable;
						}
					} catch (Exception e) {}
					return null;
				}
			};
		}
		return imageGetter;
	}
	
	
	//一般来说，Html里是不会用到标签嵌套的，比如B里不可能再使用B字，所以下面取法可行
	String getHtmlForTag(String tag1,String tag2,String html){
		int i = html.indexOf(tag1);
		while (i!=-1) {
			int i2 = html.indexOf(">",i);
			String tmp = html.substring(i, i2);
			if (tmp.indexOf(tag2)!=-1) {
				return tmp;
			}
			
			i = html.indexOf(tag1,i+1);
		}
		return "";
	}
	
	class Reference{
		String href;
		String title;
	}

	private ArrayList<Reference> references;

	/**
	 * Looks for an exact or "/name" suffix match, then retries with the bare file name when the
	 * path has folders.
	 */
	private MyZip.FileInfo_In_Zip getFileItem(String filename) {
		for (MyZip.FileInfo_In_Zip item:getFileList()) {
			if(filename.equals(item.filename) || item.filename.endsWith("/"+filename)){
				return item;
			}
		}
		if(filename.indexOf("/")!=-1){
			String filename2 = getFilename(filename);
			for (MyZip.FileInfo_In_Zip item:getFileList()) {
				if(filename2.equals(item.filename) || item.filename.endsWith("/"+filename2)){
					return item;
				}
			}
		}
		return null;
	}
	
	private String getDescription(Node item){
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<item.getChildNodes().getLength();i++){
			// Joins the values of the description's child nodes, then converts the HTML to plain
			// text.
			sb.append(item.getChildNodes().item(i).getNodeValue());
		}
		return Html.fromHtml(sb.toString().trim()).toString();
	}

	@Override
	public String getSingleFileText(String filename) {
		String itemFile = getFilenameWithPath(filename);
		// Like the image getter, falls back to the bare file name. Returns null when no entry
		// matches.
		if (itemFile==null && !getFilename(filename).equals(filename)) {
			//如果找不到带相对路径的，那么就取文件名再来一次
			itemFile = getFilenameWithPath(getFilename(filename));
		}
		String s = null;
		if (itemFile!=null) {
			InputStream is = getInputStream(itemFile);
			s = this.inputStream2String(is);
			try { is.close(); } catch (Exception e) {}
		}
		return s;
	}

	/**
	 * Returns the part after the last "/", and "" for null. For example, "OEBPS/Text/ch1.html"
	 * gives "ch1.html".
	 */
	public static String getFilename(String filename) {
		if (filename==null) {
			filename = "";
		}else {
			int n_Slash = filename.lastIndexOf("/");
			if(n_Slash != -1) {
				filename = filename.substring(n_Slash+1, filename.length());
			}
		}
		return filename;
	}
	
	public static String getOnlyFilename(String filename) {
		String filename2;
		if (filename==null) {
			filename2 = "";
		}else {
			filename2 = getFilename(filename);
			// Strips the last extension. For example, "Dune - Frank Herbert.epub" gives "Dune -
			// Frank Herbert".
			int i = filename2.lastIndexOf(".");
			if (i!=-1) {
				filename2 = filename2.substring(0, i);
			}
		}
		return filename2;
	}
	
	public static boolean inputStream2File(InputStream is,String filename) {
		try {
			//先生成目录文件
			File f = new File(filename);
			File f_parent = f.getParentFile();
			// Creates the parent folders first, then copies in 8 KB chunks. Returns false if the
			// folders cannot be made or an exception occurs. Only the output stream is closed
			// here.
			if(f_parent.exists() || f_parent.mkdirs()){
				byte[] b = new byte[8192];
				int len = 0;
				OutputStream os = new FileOutputStream(filename); 
				try {
					while((len=is.read(b)) != -1) { 
						os.write(b, 0, len); 
					} 
				} finally {
					os.close(); 
				} 
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	

	public static 

	String inputStream2String(InputStream is) {
		String text = "";
		try {
			// Always decodes as UTF-8.
			text = inputStream2String(is, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return text;
	}
	
	/**
	 * 将输入流转换为字符串
	 * @param is
	 * @param encoding
	 * @return
	 * @throws Exception
	 */
	public static String inputStream2String(InputStream is,String encoding) throws Exception {
		return inputStream2String(is,encoding,false);
	}
	public static String inputStream2String(InputStream is,String encoding,boolean firstLineOnly) throws Exception {
		if(is==null){
			return null;
		}
		StringBuilder buffer = null;
		try {
			// available() is only a capacity hint. An empty encoding means the platform default
			// charset.
			int avliable = is.available();
			if(avliable>0){
				buffer = new StringBuilder(avliable+16);
			}else{
				buffer = new StringBuilder();
			}
			BufferedReader in;
			if (encoding.equals("")) {
				in = new BufferedReader(new InputStreamReader(is));
			}else {
				in = new BufferedReader(new InputStreamReader(is, encoding));
			}
			
			while (true) {
				String line = in.readLine();
				if (line == null){
					break;
				}
				// Lines are rejoined with "\n", so CRLF becomes LF and a trailing newline is
				// always added.
				buffer.append(line + "\n");
				if (firstLineOnly) {
					break;
				}
			}
		} catch (OutOfMemoryError e) {
			// After an OutOfMemoryError, the text accumulated so far is returned.
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (buffer==null) {
			return null;
		}
		return buffer.toString();
	}

	public static String getFileExt(String filename) {
		if(filename == null){
			return "";
		}else{
			int n = filename.lastIndexOf(".");
			if(n == -1){
				return "";
			}else{
				// Returns the extension with its dot, lowercased, such as ".html", or "" when
				// there is no dot.
				return filename.substring(n, filename.length()).toLowerCase();
			}
		}
	}

	public static String buildString(String... strings){
			StringBuilder sb = new StringBuilder(); 
			for(int i=0;i<strings.length;i++)  {
				// Empty parts are skipped.
				if (strings[i].length()>0) {
					sb.append(strings[i]); 	
				}
			} 
			return sb.toString(); 
	}
	
	static public Bitmap getStreamBitmap(InputStream inputStream){
		Bitmap bm = null;
		try {
			BitmapFactory.Options opts=new BitmapFactory.Options();
			// The first pass decodes bounds only. The stream is then reset, and a second pass
			// decodes with inSampleSize 2, which halves width and height (a quarter of the
			// pixels). Returns null on any exception.
			opts.inJustDecodeBounds=true;
			inputStream.mark(inputStream.available());
			BitmapFactory.decodeStream(inputStream,null,opts);
			inputStream.reset();
			int pic_divCount = 2;	//按该值缩小宽高
			opts.inSampleSize=pic_divCount;
		    opts.inJustDecodeBounds=false;
		    bm = BitmapFactory.decodeStream(inputStream, null, opts);
		} catch (Exception e) {}
	    return bm;
	}
}
