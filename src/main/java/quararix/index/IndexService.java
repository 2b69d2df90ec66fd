/*
 * Keeps a Lucene full-text index of documents in two folders. The write index is changed through
 * one IndexWriter, and a read copy in its "read" subfolder is what every search opens. Changes
 * arrive as IIndexCommand objects on a queue. One background thread drains them in batches,
 * applies adds, deletes, cleans and rebuild steps, and then copies the write index over the read
 * copy. A read-write lock lets searches run together, while status checks, directory changes, the
 * reindexing switch and the copy run alone. The writer, searcher and directories are opened lazily
 * and reopened after each copy closes them; counters, the manual-ID set and rebuild progress are
 * static and shared.
 */
package quararix.index;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.InvalidTokenOffsetsException;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleFragmenter;
import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.util.Version;

import quararix.QuararixException;
import quararix.index.store.DiskStore;
import quararix.index.store.IStore;
import quararix.index.store.ace.ACEFile;
import quararix.index.upgrade.UpgradeTask_New;
import quararix.repository.DAOModule;
import quararix.util.CommonUtil;
import quararix.util.ConfigHelper;
import quararix.util.ServerUtil;
import quararix.util.StringUtil;

/**
 * Singleton index service. init() must run, through activate or any method that calls it, before
 * the command thread exists. Methods that do not call init, such as addDocuments or the searches,
 * rely on storeHelper having been set already.
 */
public class IndexService extends AbstractIndexService implements IIndexService
{
    /**日志记录器  */
    private static final Logger log = Logger.getLogger(IndexService.class);
    
    /**
     * Created on the first getInstance call; CmdExecutor reads cmdThread through it to check for
     * interruption.
     */
    private static IndexService instance = null;
    
    /**
     * Searches take the read lock; getIndexStatus, setIndexDirectory, setReindexing and
     * syncReadIndex take the write lock. The lock is reentrant and lets the write-lock holder also
     * take the read lock. That happens when updateIndexObjects runs under the write lock and
     * refreshManualDocIds calls searchByFieldValue.
     */
    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    
    /**读操作锁*/
    private final Lock readLock = readWriteLock.readLock();
    /**写操作锁*/
    private final Lock writeLock = readWriteLock.writeLock();
    
    /**标准分析器*/
    private static StandardAnalyzer standardAnalyzer = new ContentStandardAnalyzer();
    
    /**索引的增、删次数达到该值时自动优化索引 */
    private static int OPTIMIZE_NUM = 200;
    /**索引合并因子，默认100  */
    private static int MERGE_FACTOR = 100;
    /**索引写入内存的缓冲区大小，默认为300M */
    private static int RAM_BUFFER_SIZE_MB = 300;
    
    
    /**增删索引的累计次数，OPTIMIZE_NUM为上限，达到上限时优化索引 */
    private static int optimizeCounter = 0;
    /**重建索引的文档总数量，用于计算重建进度 */
    private static int rebuildCount  = -1;
    /**重建索引进度索引，用于计算重建进度 */
    private static int rebuildIndex  = -1;
    
    /**
     * Running estimate of the documents in the write index, -1 until updateIndexObjects reads it
     * from the writer. Adds and deletes adjust it through updateNumDocsByOffset, and
     * getIndexStatus consults it only when neither writer nor searcher is open.
     */
    private static int numDocs = -1;
    
    /**
     * Counts calls to updateIndexObjects. The first call opens the existing index; every later
     * call, such as one after a directory change, creates a new, empty index. getIndexStatus
     * resets it when it reopens the index after an I/O error, so that call keeps the index.
     */
    private static int updateIndexCount = 0;

   //索引操作对象
    /**索引目录 */
	private Directory directory = null;
	
	/**
	 * Directory over getReadIndexDir(); it receives the copy made by syncReadIndex, and the
	 * searcher is always opened read-only on it, never on the write directory.
	 */
	private Directory readDirectory = null;
    /**索引写对象  */
	private IndexWriter  indexWriter = null;
    /**索引读对象 */
	private IndexSearcher indexSearcher = null;
	
    /** 向索引服务请求的命令队列 */
    private static BlockingQueue<IIndexCommand> cmdQueue 
                                        = new LinkedBlockingQueue<IIndexCommand>();
    
    
    
    /**
     * While true, assertReindexing makes every search throw and changeOptimizeCounter skips
     * optimizing. ADD_DOCUMENT and DELETE_DOCUMENT commands leave their changes uncommitted until
     * REBUILD_INDEX_END.
     */
    private static boolean reindexing = false; //是否正在重建索引
    //私有属性	
    private static String indexConfigFile = null;  //存储索引目录配置属性的完整路径文件名称
    /**
     * Property name under which the index folder path is stored in indexConfigFile; its text comes
     * from CommonUtil for the current servlet context.
     */
    private static String indexDirKey = null;      //配置属性中的值
    /**
     * Path of the write index, with the read copy in its "read" subfolder. Set by init and by
     * setIndexDirectory.
     */
    private static String indexDir = null;         //索引目录的全路径名称
    private static final String FILE_SEPARATOR = System.getProperty("file.separator");
    
    /**需要按名称在内容中查找引用的文档类型集合 */
    private static final Set<String> nameCheckTypeSet = new HashSet<String>(
            Arrays.asList("BASETABLE","BASETABLE_REF","BASEVIEW","BASEVIEW_REF","USER_PROPERTY"));
    
    /**可能以名称引用上述类型的内容文档类型集合 */
    private static final Set<String> searchContentTypeSet = new HashSet<String>(
            Arrays.asList("TEXT_BUSINESS_VIEW","RAWSQL_BUSINESS_VIEW","PARAM","CALC_FIELD","USER_PROPERTY"));
    
    /**手工生成的索引文档ID集合 */
    private static Set<String> manualDocIdSet = new HashSet<String>();
    
    /**命令处理线程，处理索引管理器发来的命令 */
    private Thread cmdThread; 
    
    /**
     * Makes folders and creates Directory objects for both index paths. init loads the class named
     * in the configuration and falls back to DiskStore.
     */
    private IStore storeHelper = null;
    
    /** 使用此时间强制间隔，来同步读索引，防止数据不一致 */
    private static final long SYNC_TIME_WAIT = 5000;
    
	/**
	 * 构造函数
	 */
	protected  IndexService()
	{
	}

    /**
     * Set once init has finished and never cleared, so init runs its body at most once.
     */
    volatile boolean initFlag = false;
    /**
     * Double-checked initialization. initFlag is volatile, so a thread that sees it set also sees
     * the store and directories that init() made before setting it. Index objects are built only
     * when both directories can be made. The command thread is started once, here.
     */
    private void init()
    {
        // Fast path once initialized, taken without entering the monitor.
        if(initFlag)
            return;
        synchronized(this)
        {
            // Re-checked inside the monitor, so a thread that waited while another ran init
            // neither loads settings again nor starts a second command thread.
            if(initFlag)
                return;

            ServletContext context = IndexListener.getInstance().getContext();
            indexConfigFile = ConfigHelper.getInstance().getConfigPropFileName();
            indexDirKey = CommonUtil.getInstance().getConfigKeyName(context,"indexDir");
            log.info("properties config file: " + indexConfigFile + ", indexDirKey: " + indexDirKey);
            try
            {
                // loadIndexDirectory handles its own errors and falls back to a default folder
                // under the config directory, so indexDir is normally set after this call.
                indexDir = loadIndexDirectory();
            }
            catch (IOException e1)
            {
                log.error(e1.getMessage(), e1);
            }
            // 处理存储器
            String classNameKey = CommonUtil.getInstance().getConfigKeyName(context,"indexStore");
            try
            {
                String className = null;
                // When a servlet context exists, the store class name comes from the properties
                // file packaged under /WEB-INF; without one it is read from indexConfigFile
                // instead.
                InputStream input = context == null ? null :
                    context.getResourceAsStream("/WEB-INF/" + ServerUtil.getPropertiesFileName());
                if(input != null)
                {
                    Properties p = new Properties();
                    p.load(input);
                    input.close();
                    className = p.getProperty(classNameKey);
                }
                else
                {
                    File file = new File(indexConfigFile);
                    if (file.exists() && file.isFile())
                    {
                        FileInputStream fis = new FileInputStream(file);
                        Properties p = new Properties();
                        p.load(fis);
                        fis.close();
                        className = p.getProperty(classNameKey);
                    }
                }
                
                // The named class is created reflectively and must have a public no-argument
                // constructor and implement IStore. Any failure is logged below and leaves
                // storeHelper null.
                if(className != null && !"".equals(className))
                {
                	storeHelper = (IStore)Class.forName(className).newInstance();
                }
                else
                    storeHelper = new DiskStore();
                
            }
            catch (Exception e)
            {
                log.error(e.getMessage(), e);
            }
            // Covers the exception path above, so storeHelper is never null past this point.
            if(storeHelper == null)
                storeHelper = new DiskStore();

            //先验证创建目录正确，再建立索引对象
            if(storeHelper.ensureMakeDir(indexDir)
                    && storeHelper.ensureMakeDir(getReadIndexDir()))
            {
                // Index objects are opened only when both the write folder and its read subfolder
                // exist or could be made. Otherwise writer and searcher stay null until
                // ensureProcessable opens them later.
                updateIndexObjects();
            }
            // Set even if the folders could not be made, so init is not retried; later methods
            // open the index objects on demand.
            initFlag = true;
            
            //开启命令处理线程
            cmdThread = new Thread(null,
                            new CmdExecutor(),
                            "IndexCmdExecutor");
            // The thread keeps running until closeAll(true) interrupts it.
            cmdThread.start();
        }
    }

    /**
     * 重新创建索引目录及读写对象，并同步读索引
     */
    private void updateIndexObjects()
    {
        //运行中切换索引位置时，需要首先关闭老的锁定
        closeAll(false);
        try
        {
            // Both directories are recreated from the current indexDir, which is how a new folder
            // chosen by setIndexDirectory takes effect.
            this.directory =  storeHelper.createDirectory(indexDir);
            this.readDirectory = storeHelper.createDirectory(getReadIndexDir());
            // Decided once here and used by every writer constructor below, so all attempts within
            // one call agree on whether to start an empty index.
            boolean create = updateIndexCount > 0;
            IndexWriter.MaxFieldLength maxFieldLen = IndexWriter.MaxFieldLength.UNLIMITED;
            try
            {
                // The searcher is opened first, on the read copy. When that folder holds no index
                // yet, the FileNotFoundException jumps to the handler, which still opens the
                // writer.
                indexSearcher = new IndexSearcher(readDirectory, true);
                // Must follow the searcher assignment, because searchByFieldValue searches through
                // indexSearcher to find flag "1" documents.
                refreshManualDocIds();
                // With create false the write folder must already hold an index; a
                // FileNotFoundException from here also goes to the handler below.
                indexWriter = new IndexWriter(directory,
                        standardAnalyzer, 
                        create, maxFieldLen); 
            }
            catch(FileNotFoundException e1)
            {
                //该异常说明读索引目录下不存在文件，写索引目录下也没有索引时才将create设为true以正确创建索引文件。
                log.warn(e1.getMessage());
                // Reached when the read directory holds no index yet, for example on a fresh
                // install or after an interrupted sync. The writer is created empty only when the
                // write directory holds no index either, and the manual ID set is cleared.
                create = create || !IndexReader.indexExists(directory);
                // For example, on a first start with both folders empty, updateIndexCount is 0 and
                // no index exists, so create becomes true and an empty index is written.
                indexWriter = new IndexWriter(directory,
                        standardAnalyzer, 
                        create, maxFieldLen); 
                manualDocIdSet.clear();
            }
            catch(LockObtainFailedException e)
            {
                // A lock left by an earlier writer in this folder is removed and the open is tried
                // once more; when the directory is not locked the writer stays null.
                if (IndexWriter.isLocked(directory))
                {  
                    IndexWriter.unlock(directory);
                    indexWriter = new IndexWriter(directory,
                            standardAnalyzer, 
                            create, maxFieldLen); 
                }
            }
            // Raised even when no writer could be opened, so the next call creates a new index.
            updateIndexCount++;
            // Applies the merge factor and RAM buffer size to the writer just opened; does nothing
            // when it is null.
            updateIndexParameter();

            // Rebuild and optimize state belongs to the previous index, so it is reset for the one
            // just opened.
            reindexing = false; //是否正在重建索引
            // 索引优化参数重置
            optimizeCounter = 0; 
            rebuildCount  = -1;     //重建索引的文档总数量，用于计算重建进度 
            rebuildIndex  = -1;     //重建索引进度索引，用于计算重建进度 

            // Seeds the document estimate from the writer; left unchanged when no writer was
            // opened.
            if(indexWriter != null)
                numDocs = indexWriter.numDocs();
            
            // The copy closes writer and searcher, so after this method both are null and
            // ensureProcessable reopens them on first use. A failure here is only logged, so
            // initialization still completes.
            try {
            	//尝试首次同步，捕获所有异常，防止其他异常使得索引未初始化
            	syncReadIndex();
            } catch (Exception e) {
    			log.warn("Server startup trying the first synchronization index failure：" + e.getMessage(),e);
            }
        }
        catch (IOException e)
        {
            // Reached when a directory cannot be created or the writer cannot be opened; objects
            // already assigned are kept.
            log.error(e.getMessage(), e);
        }
    }
    
	/**
	 * 获得该类的实例
	 * 
	 * @return 索引类的单例实例
	 */
	public static synchronized IndexService getInstance()
	{
    	// Lazy creation under the class monitor. activate or another public method must still be
    	// called to run init.
    	if (instance == null)
    	{   
    		instance = new IndexService();
    	}
    	
    	return instance;
    }
	
	public static String getReadIndexDir() {
		// For example, indexDir "/data/idx" with a "/" separator gives "/data/idx/read". Reads the
		// static indexDir, so the result follows setIndexDirectory.
		return indexDir + FILE_SEPARATOR + "read";
	}
	
	/**
	 * 激活时的回调函数
	 */
	public void activate()
	{
		try
		{
			// Registration comes before the upgrade call, and a failure in either is logged
			// without stopping init below.
			DAOModule.getInstance().addPOJOClass(ACEFile.class); //需要注册POJO类
			DAOModule.getInstance().upgrade(UpgradeTask_New.class.getPackage().getName()); //运行数据表升级任务
		}catch(Exception e)
		{
			log.error("activate error:",e);
		}
		init(); //打开索引并开启命令处理线程
	}
	
    /**设置保存已生成索引的目录
     * @see quararix.index.IIndexService#setIndexDirectory(java.lang.String)
     */
    public void setIndexDirectory(String indexDir) throws IOException
    {
        // init runs before the lock is taken, so storeHelper and the current folders exist.
        init();
        writeLock.lock();
        try
        {
            // Throws QuararixException when the new folder cannot be made. The read folder checked
            // here is still the one under the old indexDir, since indexDir changes only after
            // saving.
            assertIndexDir(indexDir);
            // getIndexStatus takes the write lock again, which the reentrant lock allows. A call
            // with the same folder still reopens everything when the status is INVALID.
            if(indexDir.equals(IndexService.indexDir) && !IndexStatus.INVALID.equals(getIndexStatus()))
    		    //无需修改目录，因为没有实际修改
    			   return;
    		
    		if(saveIndexDirectory(indexDir))  //保存索引目录
    		{
    			 //更新重要变量
    			 IndexService.indexDir = indexDir;
                 // Once updateIndexObjects has run before, updateIndexCount is above zero, so the
                 // writer here starts an empty index in the new folder and the read copy is
                 // rebuilt from it.
                 updateIndexObjects();
    		}
    		else
    		{
    			log.warn("设置索引保存目录失败！"); 
    		}
        }
        finally
        {
            writeLock.unlock();
        }
    }
    
	/**
	 * 添加一个文档。
	 * @param doc：要添加的文档属性对象
	 * @throws IOException 如果添加操作错误
	 */
	public void addDocument(IDocument doc)
		throws IOException  
	{
	    // A null document is ignored. Otherwise it is wrapped in a one-element list, so the same
	    // replace and manual-ID rules apply.
	    if(doc == null)
	        return;
	    List<IDocument> docs = new ArrayList<IDocument>();
        docs.add(doc);
        addDocuments(docs);
	}
	
	/**
     * 添加一个文档组。
	 * @param docs :要添加的文档属性对象 
	 * @throws IOException 如果添加操作错误
	 */
	public void addDocuments(List<IDocument> docs)
			throws IOException 
	{
	    // Null or empty lists return before the writer is opened.
	    if(docs == null || docs.size() == 0)
	        return;
	    //检查索引目录是否可操作，要确保目录可写
		ensureProcessable(true);

        // Collects manual IDs from this batch. They join manualDocIdSet only after the loop, so
        // the skip test below sees only manual IDs known from earlier batches.
        Set<String> ids = new HashSet<String>();
	    //依次处理数据
		for(IDocument doc : docs)
		{
		    String flag = doc.getFlag();
		    String id = doc.getId();
		        // Flag "1" marks a manually defined document. Any other flag, including null, is
		        // automatic and is dropped when a manual document with the same ID is already
		        // known. For example, if manual "T1" was indexed earlier and an automatic "T1" now
		        // arrives, it is skipped and the manual one stays.
		        if("1".equals(flag))
		        {
		            //手工定义文档，记录其ID
		            ids.add(id);
		        }
		        //自动定义文档，判重
		        else if(manualDocIdSet.contains(id))
		        {
		            //已存在同ID的手工文档，跳过当前文档
		            continue;
		        }
		    //从索引中删除旧文档后再添加
		    deleteDocument(id);
		    // deleteDocument raises the optimize counter and can therefore leave the writer null.
		    if(indexWriter == null)
		        ensureProcessable(true); //自动优化失败时写对象已关闭，需要重新创建
		    // Added after the delete above, so the new document replaces any older one with the
		    // same ID.
		    indexWriter.addDocument(getDocument(doc));
		}
		//更新索引个数
		updateNumDocsByOffset(docs.size()-ids.size());
		//更新manualDocIdSet
		manualDocIdSet.addAll(ids);
		//累加索引优化计数器
		changeOptimizeCounter(docs.size());
	}
	
	/**
	 * Maps an IDocument onto Lucene fields; a property that is null is left out rather than stored
	 * empty.
	 */
	private Document getDocument(IDocument doc)
	{
        Document document = new Document();
        // Not analyzed, so the whole ID is one term. The exact TermQuery in deleteDocument,
        // searchDocumentById and the id clause of keyword search matches it.
        if(doc.getId() != null)
            document.add(new Field("id", doc.getId(), 
                    Field.Store.YES,Field.Index.NOT_ANALYZED));
        // Analyzed fields are split into terms for keyword search and are stored, so the
        // highlighter in searchByKeywords can re-read their text.
        if(doc.getName() != null)
            document.add(new Field("name", doc.getName(), 
                    Field.Store.YES,Field.Index.ANALYZED));
        if(doc.getAlias() != null)
            document.add(new Field("alias", doc.getAlias(), 
                    Field.Store.YES,Field.Index.ANALYZED));
        if(doc.getDesc() != null)
            document.add(new Field("desc", doc.getDesc(), 
                    Field.Store.YES,Field.Index.ANALYZED));
        // Kept as one term so the type filters and the type checks in reference searches can use
        // exact TermQuery matches.
        if(doc.getType() != null)
            document.add(new Field("type", doc.getType(), 
                    Field.Store.YES,Field.Index.NOT_ANALYZED));
        // Stored but not indexed: returned with results, never searchable.
        if(doc.getPath() != null)
            document.add(new Field("path", doc.getPath(), 
                    Field.Store.YES,Field.Index.NO));
        // Compressed in storage, yet analyzed like name and desc, so it can be searched and
        // highlighted.
        if(doc.getContent() != null)
            document.add(new Field("content", doc.getContent(), 
                    Field.Store.COMPRESS,Field.Index.ANALYZED));
        if(doc.getFlag() != null)
            document.add(new Field("flag", doc.getFlag(), 
                    Field.Store.YES,Field.Index.NOT_ANALYZED));
        // The set drops repeated IDs, and null ones are skipped. Each remaining ID becomes its own
        // "refid" field, so one TermQuery on refid finds the document through any of them. For
        // example, [A, B, A, null] gives two fields, A and B.
        List<String> refids = doc.getRefid();
        if(refids != null && refids.size() > 0)
        {
            HashSet<String> refidSet = new HashSet<String>(refids);
            for(String refid : refidSet)
            {
                //跳过空ID
                if(refid == null)
                    continue;
                document.add(new Field("refid", refid, 
                        Field.Store.YES,Field.Index.NOT_ANALYZED));
            }
        }
        // Same treatment as refid: duplicates and nulls removed, one "affid" field per ID.
        List<String> affids = doc.getAffid();
        if(affids != null && affids.size() > 0)
        {
            HashSet<String> affidSet = new HashSet<String>(affids);
            for(String affid : affidSet)
            {
                //跳过空ID
                if(affid == null)
                    continue;
                document.add(new Field("affid", affid, 
                        Field.Store.YES,Field.Index.NOT_ANALYZED));
            }
        }
        // Stored as a single unanalyzed term, so only exact-value matches find it.
        if(doc.getLastModified() != null)
            document.add(new Field("lastModified", doc.getLastModified(), 
                    Field.Store.YES,Field.Index.NOT_ANALYZED));
        if(doc.getExtended() != null)
            document.add(new Field("extended", doc.getExtended(), 
                    Field.Store.YES,Field.Index.NOT_ANALYZED));
        return document;
	}

	/**
	 * 清空索引
	 * @throws IOException 如果添加操作错误
	 */
	public void cleanIndex()
	        throws IOException
	{
		//检查索引目录是否可操作，要确保目录可写
		assertIndexDir(indexDir);
		// Closes writer, searcher and both directories. Only the write directory is recreated
		// here; the read directory is reopened later by syncReadIndex.
		closeAll();
		this.directory =  storeHelper.createDirectory(indexDir);
		try
        {
    		// create true starts an empty index even if the folder held one.
    		indexWriter = new IndexWriter(directory,
    				standardAnalyzer, 
    			    true,IndexWriter.MaxFieldLength.UNLIMITED); 
        }
        catch(LockObtainFailedException e)
        {
            // Same lock recovery as in updateIndexObjects: a stale lock is removed and the open
            // retried once.
            if (IndexWriter.isLocked(directory))
            {  
                IndexWriter.unlock(directory);
                indexWriter = new IndexWriter(directory,
                        standardAnalyzer, 
                        true,IndexWriter.MaxFieldLength.UNLIMITED); 
            }
        }
		//重设索引相关参数
		updateIndexParameter();
		//删除所有已有文档
		indexWriter.deleteAll();
		// Commits the empty state before the sync, so the copied files already reflect it.
		indexWriter.commit();
		
		// Counts are reset directly because the index is now known to be empty.
		numDocs = 0;
		//索引优化计数清零
		optimizeCounter = 0;
		manualDocIdSet.clear();
        // Copying the empty write index over the read copy makes searches see the cleaned index at
        // once, instead of after the next command batch.
        try {
        	//尝试立即同步覆盖
        	syncReadIndex();
        } catch (Exception e) {
			log.warn("Synchronization index failure：" + e.getMessage(),e);
        }
	}
	
	/**删除指定ID的文档。
	 * @param documentId：需要删除的文档ID
	 * @throws IOException 如果添加操作错误
	 */
	public void deleteDocument(String documentId)
	        throws IOException   
	{
		// ensureProcessable opens the writer when needed and throws if the write folder holds no
		// index.
		ensureProcessable(true);
	    // Removes every document whose id term equals documentId. The estimate drops by one
	    // whether or not anything matched, and updateNumDocsByOffset keeps it at zero or above.
	    indexWriter.deleteDocuments(new Term("id",documentId));
	    //更新索引文档个数
	    updateNumDocsByOffset(-1);
	    //更新manualDocIdSet
	    manualDocIdSet.remove(documentId);
	    //索引优化计数加一
	    changeOptimizeCounter(1);
	}
	
    /**删除文档组。
     * @param docs：要删除的文档属性对象
     * @throws IOException 如果添加操作错误
     */
    public void deleteDocuments(List<IDocument> docs)
            throws IOException 
    {
        // Null or empty lists return without opening the writer.
        if(docs == null || docs.size() == 0)
            return;
        //无论之前的文档是否存在，均为删除成功
        Set<String> ids = new HashSet<String>();
        ensureProcessable(true);
        //每个ID一个子句，子句上限不能小于文档数
        BooleanQuery.setMaxClauseCount(Math.max(BooleanQuery.getMaxClauseCount(), docs.size()));
        // The clause limit raised just above is a static Lucene setting shared by every
        // BooleanQuery in the JVM, and here it is only ever raised. For example, with the default
        // 1024 and 1500 documents it becomes 1500, since each ID needs one clause.
        BooleanQuery booleanQuery = new BooleanQuery();
        //将docs中的docId连接，id字段之间的关系为Or
        BooleanQuery blQuery = new BooleanQuery();
        for(IDocument doc : docs)
        {
            String id = doc.getId();
            ids.add(id);
            TermQuery idQuery = new TermQuery(new Term("id",id));
            blQuery.add(idQuery, BooleanClause.Occur.SHOULD);
        }
        // The OR of ID clauses is the single required clause, so a document matching any listed ID
        // is deleted.
        booleanQuery.add(blQuery, BooleanClause.Occur.MUST);
        // 删除查询出的结果数据
        indexWriter.deleteDocuments(booleanQuery);
        // The estimate drops by the list size, while the optimize counter rises by one per batch,
        // not per document.
        updateNumDocsByOffset(-docs.size());
        manualDocIdSet.removeAll(ids);
        //索引优化计数加一
        changeOptimizeCounter(1);
    }
		
    /** 获得索引状态
     * @see quararix.index.IIndexService#getIndexStatus()
     */
    public IndexStatus getIndexStatus()
    {
        // init runs first so storeHelper exists. The write lock keeps the status stable while this
        // method may reopen index objects.
        init();
        writeLock.lock();
        try
        {
            //先判断索引主目录是否存在
            if(!storeHelper.ensureMakeDir(indexDir))
            {
                log.warn("Index directory not exists: " + indexDir);
                return IndexStatus.INVALID;
            }
            // Both are null after a sync or a failed start. Opening the writer here doubles as a
            // check that the write folder holds a readable index.
            if(indexWriter == null && indexSearcher == null)
            {
                //写、读索引对象可能是初次为null，需要在这里初始化
                //初始化失败证明索引文件损坏或目录不存在等问题
                try
                {
                    ensureProcessable(true);
                }
                catch (IOException e)
                {
                    log.warn("IndexWriter and IndexSearcher are null! " + e.getMessage());
                    return IndexStatus.INVALID;
                }
            }  
            
            // Checked after opening, so a rebuild in progress is reported even when the index
            // itself is fine.
            if(reindexing)
            {
                return IndexStatus.REINDEXING;
            }
            
            try
            {
                // The writer sees changes not yet copied to the read folder, so it is asked first;
                // the searcher is used only when no writer is open.
                if(indexWriter != null)
                {
                    boolean isEmpty = indexWriter.numDocs() == 0;
                    return isEmpty ? IndexStatus.EMPTY : IndexStatus.AVAILABLE;
                }
                else if(indexSearcher != null)
                {
                    // maxDoc also counts deleted documents, so a read copy holding only deletions
                    // still reports AVAILABLE.
                    boolean isEmpty = indexSearcher.maxDoc() == 0;
                    return isEmpty ? IndexStatus.EMPTY : IndexStatus.AVAILABLE;
                }
                else
                {
                    //读写对象均不存在时，根据numDocs的值判断
                    if(numDocs <= 0)
                    {
                        // Resets a negative estimate, such as the initial -1, to zero.
                        numDocs = 0;
                        return IndexStatus.EMPTY;
                    }
                    else
                    {
                        return IndexStatus.AVAILABLE;
                    }
                }
            }
            catch (IOException e)
            {
                //尝试重建索引对象，重建失败返回索引损坏的信息
                updateIndexCount = 0; //重新打开已有的索引，不要清空
                // Reopens the existing index in place because updateIndexCount is now zero; the
                // same checks then run on the new objects.
                updateIndexObjects();
                try
                {
                    if(indexWriter != null)
                    {
                        boolean isEmpty = indexWriter.numDocs() == 0;
                        return isEmpty ? IndexStatus.EMPTY : IndexStatus.AVAILABLE;
                    }
                    else if(indexSearcher != null)
                    {
                        boolean isEmpty = indexSearcher.maxDoc() == 0;
                        return isEmpty ? IndexStatus.EMPTY : IndexStatus.AVAILABLE;
                    }
                }
                catch (IOException e1)
                {
                    log.warn(e1.getMessage());
                }
                // Returned when reopening leaves no usable writer or searcher, or when asking them
                // fails again.
                return IndexStatus.INVALID;
            }
        }
        finally
        {
            writeLock.unlock();
        }
    }

    /**根据关键字进行搜索
     * @see quararix.index.IIndexService#searchByKeywords(java.lang.String, java.util.List, java.lang.String, int, int)
     */
    public List<IDocument> searchByKeywords(String keywords, List<String> filters,
            String filterType, int start, int size) throws IOException, InvalidTokenOffsetsException
    {
        // Hits are gathered into this list under the read lock; an empty list means no hit fell in
        // the requested page.
        List<IDocument> rtn = new ArrayList<IDocument>();
        readLock.lock();
        try
        {
            // Throws during a rebuild. ensureProcessable then opens the searcher on the read copy
            // if needed.
            assertReindexing();
            ensureProcessable(false);
            // For example, start 10 and size 20 ask for hits 10 to 29 in score order.
            if(start < 0 || size < 0)
            {
                throw new QuararixException(IndexServerErrorCode.PARAMETER_VALUE_INVALID);
            }
            // Only start + size top hits are collected, capped at the number of documents. For
            // example, start 10 and size 20 on a 25-document index collect 25 and return hits 10
            // to 24.
            int maxDoc = indexSearcher.maxDoc();
            int topHits = start + size;
            TopScoreDocCollector collector = null;
            //最后一个参数：boolean docsScoredInOrder 
                
            if(topHits > maxDoc)
                topHits = maxDoc;
            collector = TopScoreDocCollector.create(topHits,true);
            Query query = getSearchQuery(keywords, filters, filterType);
            // The highlighter scores fragments against the same query, so the marked terms are the
            // ones that matched.
            Highlighter highlighter = new Highlighter(
                    new SearchHTMLFormatter(), new QueryScorer(query));  //显示关键字
            // Each fragment is about 100 characters long.
            highlighter.setTextFragmenter(new SimpleFragmenter(100));  //关键字周围字符数
            
            indexSearcher.search(query, collector);
            ScoreDoc[] hits = collector.topDocs().scoreDocs;
            // If there are fewer hits than start, end is below start and the loop adds nothing.
            int end = Math.min(topHits, hits.length);
            for (int i = start; i < end; i++)
            {
                Document doc = indexSearcher.doc(hits[i].doc);
                // Here the second argument is the hit's rank i, whereas the other search methods
                // pass the Lucene document number.
                IndexDocument indexDoc = new IndexDocument(doc, i);
                TokenStream tokenStream = null;
                String fn = null; //field name
                String text = null;
                fn = "id";
                // The ID is returned plain; only name, alias, desc and content are highlighted.
                text = doc.getField(fn).stringValue();
                indexDoc.setId(text);
                fn = "name";
                if(doc.getField(fn) != null)
                {
                    text = doc.getField(fn).stringValue();
                    if(text == null) text = "";
                    // Text is re-analyzed with the analyzer used at indexing, so token offsets
                    // line up with the stored text. Up to three best fragments are joined with
                    // "...".
                    tokenStream = standardAnalyzer.tokenStream(fn, new StringReader(text));
                    text = highlighter.getBestFragments(tokenStream, text, 3, "...");
                    indexDoc.setName(text);
                }
                fn = "alias";
                if(doc.getField(fn) != null)
                {
                    text = doc.getField(fn).stringValue();
                    if(text == null) text = "";
                    tokenStream = standardAnalyzer.tokenStream(fn, new StringReader(text));
                    text = highlighter.getBestFragments(tokenStream, text, 3, "...");
                    indexDoc.setAlias(text);
                }
                fn = "desc";
                if(doc.getField(fn) != null)
                {
                    text = doc.getField(fn).stringValue();
                    if(text == null) text = "";
                    tokenStream = standardAnalyzer.tokenStream(fn, new StringReader(text));
                    text = highlighter.getBestFragments(tokenStream, text, 3, "...");
                    indexDoc.setDesc(text);
                }
                fn = "content";
                if(doc.getField(fn) != null)
                {
                    text = doc.getField(fn).stringValue();
                    if(text == null) text = "";
                    tokenStream = standardAnalyzer.tokenStream(fn, new StringReader(text));
                    text = highlighter.getBestFragments(tokenStream, text, 3, "...");
                    indexDoc.setContent(text);
                }
                rtn.add(indexDoc);
            }
        }
        finally
        {
            readLock.unlock();
        }
        return rtn;
    }
    
    /**
     * 根据关键字进行简单搜索，用于搜索结果的合并、分页
     * @see quararix.index.IIndexService#presearch(java.lang.String,java.util.List,java.lang.String)
     */
    public List<String> presearch(String keywords, List<String> filters, String filterType)
            throws IOException
    {
        // Holds two strings: the hit count and the search time in milliseconds.
        List<String> result = new ArrayList<String>();
        readLock.lock();
        try
        {
            assertReindexing();
            ensureProcessable(false);
            Date start = new Date();
            // 以全部文档数作为命中数上限
            int topHits = indexSearcher.maxDoc();
            TopScoreDocCollector collector = null;
            //最后一个参数：boolean docsScoredInOrder 
                
            collector = TopScoreDocCollector.create(topHits,true);
                
            // Same query as searchByKeywords, with maxDoc as the collector size above, so every
            // matching document is counted.
            Query query = getSearchQuery(keywords, filters, filterType);
            
            indexSearcher.search(query, collector);
            Date end = new Date();
            String time = Long.toString(end.getTime() - start.getTime());
            
            ScoreDoc[] hits = collector.topDocs().scoreDocs;
            // For example, 37 hits taking 12 ms give ["37", "12"].
            result.add(Integer.toString(hits.length));
            result.add(time);
        }
        finally
        {
            readLock.unlock();
        }
        return result;
    }
    
    /**根据参数生成搜索的查询对象
     */
    private Query getSearchQuery(String keywords, List<String> filters, String filterType)
    {
        // Outer query: the keyword part is required, and type filters are added beside it.
        BooleanQuery booleanQuery = new BooleanQuery();
        // Keyword part: a match on any one of its optional clauses is enough.
        BooleanQuery blQuery = new BooleanQuery();
        // 不含空格且以*结尾说明是模糊匹配的关键字
        boolean isFuzzy = keywords != null &&
                keywords.indexOf(' ') == -1 && keywords.endsWith("*");
        // A single word ending in "*" is treated as a prefix search. For example, "order*" gives
        // rawKeyword "order", while "sales order*" contains a space and is passed on unchanged.
        String rawKeyword = isFuzzy ? keywords.substring(0, keywords.length() - 1) : keywords;
        //需要一个id字段的精确查询
        TermQuery idQuery = new TermQuery(new Term("id",rawKeyword));
        // Exact match of the keyword against whole IDs, since the id field is not analyzed; for a
        // prefix keyword the star is dropped first.
        blQuery.add(idQuery, BooleanClause.Occur.SHOULD);
        // Each field gets its own parser so an unqualified term searches that field; the four
        // results are OR-ed together.
        String[] fields = new String[]{"name", "alias", "desc", "content"};
        for (String field : fields)
        {
            QueryParser parser = new QueryParser(
                    Version.LUCENE_29, 
                    field, standardAnalyzer) {
                protected Query getFieldQuery(String field, String queryText)
                throws ParseException
                {
                    // A field-qualified term such as type:PARAM in the keyword text becomes an
                    // exact TermQuery, matching how type is indexed, instead of being analyzed.
                    if(field.equals("type"))
                        return new TermQuery(new Term(field, queryText));
                    else
                        return super.getFieldQuery(field, queryText);
                }
            };
            //And的关系查询更加精确，设定OR关系有更大的查询结果数量，默认操作为Or
            parser.setDefaultOperator(QueryParser.Operator.AND);
            try {
                // With AND as default, every word of the keyword text must appear in the field;
                // for example, "customer order" matches only where both occur. A parse error is
                // logged, and that field then adds no clause.
                Query keyQuery = parser.parse(keywords);
                blQuery.add(keyQuery, BooleanClause.Occur.SHOULD);
                if(isFuzzy) {
                	// For a prefix keyword, both the starred form and the plain word are added, so
                	// exact word hits match too.
                	Query kQuery = parser.parse(rawKeyword);
                	blQuery.add(kQuery, BooleanClause.Occur.SHOULD);
                }
            }
            catch (ParseException e)
            {
                log.error(e.getMessage(), e);
            }
        }
        // The filter clauses added next only narrow the required keyword part. A filterType other
        // than "-" or "+" ignores the filter list.
        booleanQuery.add(blQuery, BooleanClause.Occur.MUST);
        //有过滤条件
        if(filters != null && filters.size() > 0)
        {
            //排除条件
            if("-".equals(filterType))
            {
                //每个类型都需要从查询结果中排除
                for(String filter : filters)
                {
                    // "-" excludes each listed type: a hit of any of them is dropped.
                    TermQuery typeQuery = new TermQuery(new Term("type",filter));
                    booleanQuery.add(typeQuery, BooleanClause.Occur.MUST_NOT);
                }
            }
            //白名单的条件
            else if("+".equals(filterType))
            {
                // "+" keeps only hits whose type is one of the listed ones, by requiring an OR of
                // the type terms.
                BooleanQuery boolQuery = new BooleanQuery();
                //将多个类型以Or的关系连接，其整体是需要在查询结果中显示的
                for(String filter : filters)
                {
                    TermQuery typeQuery = new TermQuery(new Term("type",filter));
                    boolQuery.add(typeQuery, BooleanClause.Occur.SHOULD);
                }
                //有过滤条件，则肯定会有符合要求的条件才显示
                booleanQuery.add(boolQuery, BooleanClause.Occur.MUST);
            }
        }
        return booleanQuery;
    }

    /**
     * 搜索通过refid、区域字段或内容关联到该文档的文档
     * @see quararix.index.IIndexService#searchByReferenced(quararix.index.IDocument,java.util.List,boolean)
     */
    public List<IDocument> searchByReferenced(IDocument srcDoc, List<String> filters,
            boolean recursive) throws IOException
    {
        // Returns documents that point at srcDoc through refid, that srcDoc lists in affid, or
        // whose content holds its ID or name. A fresh set of visited IDs for each call limits
        // recursion.
        List<IDocument> result = new ArrayList<IDocument>();
        readLock.lock();
        try
        {
            assertReindexing();
            ensureProcessable(false);
            // The whole recursive search runs under one read lock, and the nested
            // searchDocumentById calls re-enter it.
            result = searchByReferencedInternal(srcDoc, filters, recursive, new HashSet<String>());
        }
        finally
        {
            readLock.unlock();
        }
        //过滤重复id
        return filterSameId(result);
    }

    /**
     * searchByReferenced的递归实现，doneIdSet记录已处理过的文档ID
     */
    private List<IDocument> searchByReferencedInternal(IDocument srcDoc, List<String> filters,
            boolean recursive, Set<String> doneIdSet) throws IOException
    {
        // Results may repeat a document reached along several paths; the public caller removes the
        // duplicates.
        List<IDocument> result = new ArrayList<IDocument>();
        //已处理过的ID不再处理，防止递归死循环
        String id = srcDoc.getId();
        // add returns false for an ID already visited, which ends that branch and stops cycles
        // such as A referring to B and B to A.
        if(!doneIdSet.add(id))
            return result;
        
        //包括直接引用、区域引用和特定含有
        
        //直接引用和区域引用
        Query query = new TermQuery(new Term("refid",id));
        // Document numbers from all three lookups go into one set, so a document found several
        // ways is loaded once at this level.
        final HashSet<Integer> docIndexs = new HashSet<Integer>();
        indexSearcher.search(query, new Collector() 
        {
            private int base = 0;
            
            @Override
            public void setScorer(Scorer scorer) throws IOException
            {
            }
            
            @Override
            public void collect(int doc) throws IOException
            {
                // base is the first document number of the current segment, so base plus the
                // segment-local doc gives the number indexSearcher.doc expects. For example, a
                // segment starting at 500 with local doc 3 gives 503.
                docIndexs.add(base+doc);
            }
            
            @Override
            public void setNextReader(IndexReader reader, int docBase) throws IOException
            {
                // 记录当前段的文档起始编号
                base = docBase;
            }
            
            @Override
            public boolean acceptsDocsOutOfOrder()
            {
                return false;
            }
        });
        
        //特定含有：获得affid字段中列出的文档
        IDocument currDoc = searchDocumentById(id);
        // The affid values come from the stored copy of srcDoc found by ID, not from srcDoc
        // itself.
        if(currDoc != null)
        {
            List<String> affids = currDoc.getAffid();
            if(affids != null)
            {
                for(String affid : affids)
                {
                    IDocument affDoc = searchDocumentById(affid);
                    if(affDoc != null)
                    {
                        // The affected document's order value goes into the same set as the
                        // collected document numbers.
                        docIndexs.add(affDoc.getDocOrder());
                    }
                }
            }
        }
        
        //内容中含有文档ID，或特定类型的内容中含有文档名称
        BooleanQuery contentQuery = new BooleanQuery();
        // content is analyzed, so this matches when the ID appears as one token in the content
        // text.
        Query idQuery = new TermQuery(new Term("content",id));
        contentQuery.add(idQuery, BooleanClause.Occur.SHOULD);
        
        String docType = srcDoc.getType();
        // The name is also looked up only for source types in nameCheckTypeSet, and only inside
        // documents whose type is in searchContentTypeSet.
        if(nameCheckTypeSet.contains(docType))
        {
            BooleanQuery mustQuery = new BooleanQuery();
            BooleanQuery shouldQuery = new BooleanQuery();

            for(String contentType : searchContentTypeSet)
            {
                TermQuery typeQuery = new TermQuery(new Term("type",contentType));
                //内容类型之间为Or关系
                shouldQuery.add(typeQuery, BooleanClause.Occur.SHOULD);
            }
            mustQuery.add(shouldQuery, BooleanClause.Occur.MUST);
            
            //DOCNAME部分
            try
            {
                QueryParser parser = new QueryParser("content", standardAnalyzer);
                //And的关系查询更加精确，设定OR关系有更大的查询结果数量，默认操作为Or
                parser.setDefaultOperator(QueryParser.Operator.AND);
                // Parsed with AND as default, so every word of the lowercased name must occur in
                // content; for example, "Sales Order" needs both words.
                Query nameQuery = parser.parse(srcDoc.getName().toLowerCase());
                mustQuery.add(nameQuery, BooleanClause.Occur.MUST);
            }
            catch (ParseException e)
            {
                log.error(e.getMessage(), e);
            }
            // The name condition is one optional alternative to the ID-in-content clause.
            contentQuery.add(mustQuery, BooleanClause.Occur.SHOULD);
        }
        
        // Same collector as the refid search, adding into the shared set.
        indexSearcher.search(contentQuery, new Collector() 
        {
            private int base = 0;
            
            @Override
            public void setScorer(Scorer scorer) throws IOException
            {
            }
            
            @Override
            public void collect(int doc) throws IOException
            {
                docIndexs.add(base+doc);
            }
            
            @Override
            public void setNextReader(IndexReader reader, int docBase) throws IOException
            {
                // 记录当前段的文档起始编号
                base = docBase;
            }
            
            @Override
            public boolean acceptsDocsOutOfOrder()
            {
                return false;
            }
        });
        
        // HashSet order is unspecified, so results at each level come in no particular order.
        if(docIndexs.size() > 0)
        {
            List<IDocument> recursiveDocs = new ArrayList<IDocument>();
            Iterator<Integer> iterator = docIndexs.iterator();
            while(iterator.hasNext())
            {
                int index = iterator.next().intValue();
                Document doc = indexSearcher.doc(index);
                IndexDocument indexDoc = new IndexDocument(doc, index);
                // When recursive, every hit is followed, even one that the type filter leaves out,
                // so a chain can pass through filtered types.
                if(recursive)
                    recursiveDocs.add(indexDoc);
                //若没有设置筛选文档类型，则全部符合要求
                if(filters == null || filters.contains(doc.get("type")))
                    result.add(indexDoc);
            }
            //递归添加所有的子节点
            if(recursive)
            {
                for(IDocument document : recursiveDocs)
                {
                    // The shared doneIdSet carries across branches, so each document is expanded
                    // at most once per public call.
                    result.addAll(searchByReferencedInternal(document, filters, recursive, doneIdSet));
                }
            }
        }
        return result;
    }

    /**
     * 搜索该文档refid字段中列出的文档
     * @see quararix.index.IIndexService#searchReferringTo(quararix.index.IDocument,java.util.List,boolean)
     */
    public List<IDocument> searchReferringTo(IDocument srcDoc, List<String> filters,
            boolean recursive) throws IOException
    {
        List<IDocument> result = new ArrayList<IDocument>();
        readLock.lock();
        try
        {
            assertReindexing();
            ensureProcessable(false);
            // Follows srcDoc's refid list outward, using a fresh visited-ID set that prevents
            // cycles.
            result = searchReferringToInternal(srcDoc, filters, recursive, new HashSet<String>());
        }
        finally
        {
            readLock.unlock();
        }
        //过滤重复id
        return filterSameId(result);
    }

    /**
     * searchReferringTo的递归实现，doneIdSet记录已处理过的文档ID
     */
    private List<IDocument> searchReferringToInternal(IDocument srcDoc, List<String> filters,
            boolean recursive, Set<String> doneIdSet) throws IOException
    {
        List<IDocument> result = new ArrayList<IDocument>();
        String id = srcDoc.getId();
        if(!doneIdSet.add(id))
            return result;
        
        // refids are taken from the stored copy found by ID, so a source that is not in the index
        // yields an empty list.
        IDocument doc = searchDocumentById(id);
        if(doc != null)
        {
            List<String> refids =  doc.getRefid();
            if(refids != null)
            {
                List<IDocument> recursiveDocs = new ArrayList<IDocument>();
                for(String refid : refids)
                {
                    // IDs with no indexed document are skipped.
                    IDocument tempDoc = searchDocumentById(refid);
                    if(tempDoc != null)
                    {
                        if(recursive)
                            recursiveDocs.add(tempDoc);
                        //若没有设置筛选文档类型，则全部符合要求
                        if(filters == null || filters.contains(tempDoc.getType()))
                            result.add(tempDoc);
                    }
                }
                //递归添加所有的子节点
                if(recursive)
                {
                    for(IDocument document : recursiveDocs)
                    {
                        // Recursion follows every found document regardless of the type filter.
                        result.addAll(searchReferringToInternal(document, filters, recursive, doneIdSet));
                    }
                }
            }
        }
        return result;
    }

    /**过滤重复id
     */
    private List<IDocument> filterSameId(List<IDocument> docs)
    {
        // Null input is returned as is; otherwise the given list is changed in place.
        if(docs != null)
        {
            //从后向前遍历，保留最后出现的文档，移除前面重复ID的文档
            HashSet<String> idSet = new HashSet<String>();
            // Walking backwards keeps the last occurrence of each ID; for example, IDs [A, B, A]
            // become [B, A].
            for(int i = docs.size() - 1; i >= 0; i--)
            {
                String tempId = docs.get(i).getId();
                if(idSet.contains(tempId))
                    docs.remove(i);
                else
                    idSet.add(tempId);
            }
        }
        return docs;
    }
	
	/**	获得已生成索引的目录
	 * @see quararix.index.IIndexService#getIndexDirectory()
	 */
	public String getIndexDirectory() throws IOException  {
		init();
        // Reads the path from the properties file on every call rather than returning the indexDir
        // field. When the key is missing it writes and returns the default path.
        return loadIndexDirectory();
	}
    
    /**
     * 获得当前重构索引进度(%)
     */
    public double getRebuildIndexProgress()
    {
	    // -1 means no rebuild has begun since the index objects were last reset.
	    if(rebuildCount == -1)
	    {
	        return -1;
        }
	    
	    // Once a rebuild has ended, progress stays at 100 until the next reset.
	    if(!reindexing)
	    {
	        return 100;
	    }
	    
	    if(rebuildCount > 0)
	    {
	        // rebuildIndex counts REBUILD_INDEX commands, and rebuildCount is the total sent by
	        // REBUILD_INDEX_COUNT; for example, 100 of 400 gives 25.0. Before the count arrives it
	        // is 0, and progress reads 0.
	        return rebuildIndex * 100.0 / rebuildCount;
	    }
	    else
	    {
	        return 0;
	    }
    }
    
    /**设置是否为正在建立索引状态。
     * reindexing为真时，无法进行搜索索引操作，重建结束后置为假。
     * 因为建立索引时间较长，
     * 此时要预防建立索引没有结束时进行搜索索引操作出错。
     * @param reindexing  true为正在建立索引，false为否。
     */
    public void setReindexing(boolean reindexing)
    {
        // The write lock waits until searches already past assertReindexing have finished, then
        // switches the flag.
        writeLock.lock();
        try
        {
            IndexService.reindexing = reindexing;
        }
        finally
        {
            writeLock.unlock();
        }
    }
	
	/**根据ID进行搜索
	 * @param docId：需要搜索的文档Id
	 * @return     返回相匹配的文档，不存在时返回null
	 * @throws IOException 如果添加操作错误
	 */
	public IDocument searchDocumentById(String docId)
	        throws IOException 
	{
	    IndexDocument indexDoc = null;
	    readLock.lock();
        try
        {
            // Throws during a rebuild. The searcher reads only the read copy, so documents added
            // since the last sync are not found.
            assertReindexing();
            ensureProcessable(false);
            // id对应的文档只有一个，所以直接搜索第一个就好了
            Query query = new TermQuery(new Term("id",docId));
            //指定返回结果文档数量，优化搜索性能
            TopDocs topDocs = indexSearcher.search(query, 1); 
            // totalHits counts all matches, while only the best one is loaded; addDocuments
            // deletes by ID before adding, so one match per ID is expected.
            if(topDocs.totalHits > 0)
            {
                int docIndex = topDocs.scoreDocs[0].doc;
                // The Lucene document number is kept with the document.
                indexDoc = new IndexDocument(indexSearcher.doc(docIndex), docIndex);
            }
        }
        finally
        {
            readLock.unlock();
        }
        return indexDoc;
	}
	
    /**根据索引字段名称及值查询得到的文档组
     * @see quararix.index.IIndexService#searchByFieldValue(java.lang.String,java.lang.String)
     */
    public List<IDocument> searchByFieldValue(String fieldName, String fieldValue)
            throws IOException
    {
        IDocument indexDoc = null;
        List<IDocument> result = new ArrayList<IDocument>();
        // Either argument null gives an empty list without searching.
        if(fieldName == null || fieldValue == null)
            return result;
        readLock.lock();
        try
        {
            assertReindexing();
            ensureProcessable(false);
            // The value must equal a whole indexed term, so this suits unanalyzed fields such as
            // flag, type or refid.
            Query query = new TermQuery(new Term(fieldName,fieldValue));
            final HashSet<Integer> docIndexs = new HashSet<Integer>();
            
            // Collects every match without scoring or a hit limit, using the same segment-base
            // arithmetic as the reference searches.
            indexSearcher.search(query, new Collector() 
            {
                private int base = 0;
                
                @Override
                public void setScorer(Scorer scorer) throws IOException
                {
                }
                
                @Override
                public void collect(int doc) throws IOException
                {
                    docIndexs.add(base+doc);
                }
                
                @Override
                public void setNextReader(IndexReader reader, int docBase) throws IOException
                {
                    // 记录当前段的文档起始编号
                    base = docBase;
                }
                
                @Override
                public boolean acceptsDocsOutOfOrder()
                {
                    return false;
                }
            });
            
            if(docIndexs.size() > 0)
            {
                Iterator<Integer> iterator = docIndexs.iterator();
                while(iterator.hasNext())
                {
                    int index = iterator.next().intValue();
                    Document doc = indexSearcher.doc(index);
                    indexDoc = new IndexDocument(doc, index);
                    result.add(indexDoc);
                }
            }
        }
        finally
        {
            readLock.unlock();
        }
        return result;
    }
    
    /**递交索引增删的修改，不进行本操作索引的自动优化
     * @see quararix.index.IIndexService#commit()
     */
    public void commit() throws IOException
    {
        try
        {
            // Opens the writer first if it is closed, so a commit after a sync reopens it.
            ensureProcessable(true);
        	indexWriter.commit();
        }
        catch(AlreadyClosedException ex)
        {
            //写对象已关闭时只记录警告，不抛出异常
            log.warn("commit missed: " + ex.getMessage());
        }
    }
    
    /**删除手工生成的索引文档
     * @see quararix.index.IIndexService#cleanManualIndex()
     */
    public boolean cleanManualIndex() throws IOException
    {
        ensureProcessable(true);
        // Deletes every document with flag "1", whether or not its ID was in manualDocIdSet.
        indexWriter.deleteDocuments(new Term("flag","1"));
        //运行该方法后，索引数量可能导致索引优化
        changeOptimizeCounter(1);
        // The estimate drops by the number of manual IDs held in memory.
        updateNumDocsByOffset(-manualDocIdSet.size());
        
        manualDocIdSet.clear();
        return true;
    }

    /**
     * Closes every index object but leaves the command thread running.
     */
    public void closeAll()
    {
        closeAll(false);
    }
    
	/**关闭读写对象
	 * 
	 */
	public void closeAll(boolean interruptThread)
	{
	    // Each object is closed on its own. A failure is logged and the field is still set to
	    // null, so the next use reopens it.
	    if(indexSearcher != null)
	    {
    		try
            {
    		    indexSearcher.close();
            }
            catch (IOException e)
            {
                log.warn(e.getMessage(), e);
            }
            indexSearcher = null;
	    }
	    if(indexWriter != null)
	    {
	    	try
			{
	    		indexWriter.close();
			}
			catch (IOException e)
			{
			    log.warn(e.getMessage(), e);
			}
			indexWriter = null;
	    }
	    // The writer is closed before its directory, so the writer releases its lock first.
	    if(directory != null)
	    {
	        try
            {
	            directory.close();
            }
            catch (IOException e)
            {
                log.warn(e.getMessage(), e);
            }
            directory = null;
	    }
        if(readDirectory != null)
        {
            try
            {
                readDirectory.close();
            }
            catch (IOException e)
            {
                log.warn(e.getMessage(), e);
            }
            readDirectory = null;
        }
        // Only with interruptThread true is the command thread stopped; its loop ends on the
        // interrupt.
        if(interruptThread && cmdThread != null)
        {
            cmdThread.interrupt();
        }
	}
	
    /**
     * 用于IndexManager调用，实现向索引队列发送命令，
     * @throws InterruptedException 
     * @see quararix.index.IIndexService#addCommand(quararix.index.IIndexCommand)
     */
    public void addCommand(IIndexCommand indexCommand) throws InterruptedException
    {
        // The queue is unbounded, so put does not wait for space; commands run in arrival order on
        // the command thread.
        cmdQueue.put(indexCommand);
    }
    
	/**
	 * 加载索引保存目录
	 * 
	 * @return String : 索引保存目录
	 * @throws IOException 文件操作错误 
	 */
	private String loadIndexDirectory() throws IOException
	{
	    String result = null;
        try
        {
        	// The property is read fresh from indexConfigFile each time.
        	File file = new File(indexConfigFile);
    		if (file.exists() && file.isFile())
            {
                FileInputStream fis = new FileInputStream(file);
    		    Properties prop = new Properties();
    		    prop.load(fis);
    		    fis.close();
                result = prop.getProperty(indexDirKey);
            }
        	// For a missing or empty property, a default folder is built from ServerUtil's config
        	// folder, "Index-" and a name from CommonUtil, and it is saved for next time.
        	if (StringUtil.isNullOrEmpty(result))
        	{
                ServletContext context = IndexListener.getInstance().getContext();
	        	result = ServerUtil.getConfigFileDir() + "./Index-" + 
	        	            CommonUtil.getInstance().getConfigKeyName(context, null);
	        	saveIndexDirectory(result);
        	}
            return result;
        }
        catch (Exception e)
        {
            log.error("loadIndexDirectory",e);
        }
        // Reached only after an exception; returns the same default path but does not save it.
        ServletContext context = IndexListener.getInstance().getContext();
        result = ServerUtil.getConfigFileDir() + "./Index-" + 
                    CommonUtil.getInstance().getConfigKeyName(context, null);
        return result;
	}
	/**
	 * 保存索引保存目录属性值到配置文件中
	 * 
	 * @param newDir	String : 新的索引保存目录
	 * @return boolean  总是返回真，保存失败时只记录错误
	 * @throws IOException 文件操作错误 
	 */
	private boolean saveIndexDirectory(String newDir) throws IOException  
	{
		try
		{
			// When the file does not exist yet it is created empty; otherwise the existing
			// properties are loaded, so only the index key changes.
			File file = new File(indexConfigFile);
			Properties prop = new Properties();
			if(file.isFile())
			{
				FileInputStream fis = new FileInputStream(file);
				prop.load(fis);
				fis.close();
			}
			else
			{
				file.createNewFile();
			}
			prop.setProperty(indexDirKey, newDir);
			
			// store rewrites the whole file with every loaded property plus the new value; errors
			// are logged and swallowed.
			FileOutputStream  fos = new FileOutputStream(file);
			prop.store(fos, null);   //写入配置信息
			fos.close();
		}catch(Exception e)
		{
			log.error("saveIndexDirectory error:",e);
		}
		return true;
	}
	
	/**
	 * 用于索引优化计数
	 * @param num：修改索引的数量
	 * @throws IOException 文件操作错误
	 */
	private void changeOptimizeCounter(int num) throws IOException
	{   
		//符合条件，进行索引优化
		optimizeCounter += num;
		//当执行重建索引时不应去进行索引优化，因为索引文件资源可能一直被锁
		if(optimizeCounter >= OPTIMIZE_NUM && !reindexing)
		{   
			// For example, a counter of 195 with num 10 gives 205, which is at least OPTIMIZE_NUM
			// 200, so the index is optimized and the counter goes back to 0, not 5. During a
			// rebuild the counter keeps growing until REBUILD_INDEX_END.
			if(indexWriter != null)   
			{
				try
				{
					indexWriter.optimize();
				}catch(Exception e)
				{
				    //优化失败时关闭写对象，下次使用时重新创建
				    indexWriter.close();
				    indexWriter = null;
				}
			}
			// Reset even when no writer was open or optimizing failed.
			optimizeCounter = 0;             //赋初值
		}
	}
	
	/** 设置索引写对象参数
	 * 
	 */
	private void updateIndexParameter()
	{
		// Called after each writer is created, since these settings belong to one writer.
		if(indexWriter != null)
		{
			indexWriter.setMergeFactor(MERGE_FACTOR);  
            indexWriter.setRAMBufferSizeMB(RAM_BUFFER_SIZE_MB);
		}
	}
	
	
	/**
	 * Makes sure both directory objects exist. Failure is turned into an unchecked
	 * QuararixException.
	 */
	private void assertDirectory()
	{
	    // Directory objects are created only where missing, so open ones are reused.
	    try
        {
		    //调用该方法必须确定indexDir存在
            storeHelper.ensureMakeDir(indexDir);
            storeHelper.ensureMakeDir(getReadIndexDir());
    	    if(directory == null) 
    	    {
    	        directory = storeHelper.createDirectory(indexDir);
    	    }
    	    if(readDirectory == null) 
            {
    	    	readDirectory = storeHelper.createDirectory(getReadIndexDir());
            }
        }
        catch (IOException e)
        {
            throw new QuararixException(IndexServerErrorCode.INDEX_DIRECTORY_INIT_FAILED, e);
        }
	}
	
	/**
	 * Both the given folder and the current read folder must exist or be creatable; otherwise an
	 * unchecked QuararixException carries the folder as detail.
	 */
	private void assertIndexDir(String dir)
	{
	    //调用该方法前，需已确定 storeHelper和dir不为空
        if(storeHelper.ensureMakeDir(dir) && storeHelper.ensureMakeDir(getReadIndexDir()))
        {
            return;
        }
	    throw new QuararixException(IndexServerErrorCode.INDEX_DIRECTORY_INVALID).setDetail(dir);
	}
	
    /**
     * Unchecked, so callers' IOException handling does not catch it.
     */
    private void assertReindexing()
	{
	    if(reindexing)
        {
            throw new QuararixException(IndexServerErrorCode.REBUILD_INDEX_IS_RUNNING);
        }
	}
    
    /**
     * For example, numDocs 2 with offset -5 gives 0, not -3.
     */
    private void updateNumDocsByOffset(int offset)
    {
        numDocs += offset;
        if(numDocs < 0)
            numDocs = 0;
    }
    
    /**
     * Lazily opens the writer when editable is true, or the searcher otherwise. The writer opens
     * an existing index without creating one, so an empty directory throws. The searcher opens the
     * read copy. Synchronized, so two searches that find no searcher do not both open one.
     */
    private synchronized void ensureProcessable(boolean editable) throws IOException
    {
        // Directories are ensured first, so both fields are set before any writer or searcher is
        // built.
        assertDirectory();
        if(editable)
        {
            if(indexWriter == null) 
            {   
                try
                {
                    // With create false, opening fails when the write folder holds no index, and
                    // the IOException goes to the caller.
                    indexWriter = new IndexWriter(directory,
                            standardAnalyzer, 
                            false,IndexWriter.MaxFieldLength.UNLIMITED); 
                }
                catch(LockObtainFailedException e)
                {
                    if (IndexWriter.isLocked(directory))
                    {  
                        IndexWriter.unlock(directory);
                        indexWriter = new IndexWriter(directory,
                                standardAnalyzer, 
                                false,IndexWriter.MaxFieldLength.UNLIMITED); 
                    }
                }
                //重设索引相关参数
                updateIndexParameter();
            }
        }
        else
        {
            // Read-only searcher on the read copy; it keeps showing that snapshot until
            // syncReadIndex closes it.
            if(indexSearcher == null)
            {
                //搜索对象从读索引目录打开
                indexSearcher = new IndexSearcher(readDirectory, true);   
            }
        }
    }
    

    /**从索引文件中更新手工文档ID集合
     */
    private void refreshManualDocIds()
    {
        // Cleared first so IDs from a previous index do not remain.
        manualDocIdSet.clear();
        if(readDirectory == null)
            return;
        try
        {
            // Finds flag "1" documents through the searcher on the read copy, so manual documents
            // only in the write index are not seen until a sync.
            List<IDocument> docs = searchByFieldValue("flag", "1");
            if(docs != null)
            {
                for(IDocument doc : docs)
                    manualDocIdSet.add(doc.getId());
            }
        }
        catch (IOException e)
        {
            log.error(e.getMessage(), e);
        }
    }
	
	/**
	 * Body of the command thread. Commands are applied through the outer service's methods, one
	 * batch at a time, each batch followed by one copy to the read folder.
	 */
	class CmdExecutor implements Runnable
	{
	    /**
	     * Two-digit pattern for the hour, minute and second parts of the rebuild duration.
	     */
	    private DecimalFormat df = new DecimalFormat("00");
	    
	    //重建索引计时器，系统时间的数值，UTC
	    private long rebuildBeginTime = 0; 
        private long rebuildEndTime = 0; 
        
        public void run()
        {
        	// t1 limits the queue-size debug log to about once every 10 seconds; currentQueueTime
        	// marks when the previous take returned.
        	long t1 = System.currentTimeMillis();
        	long currentQueueTime = System.currentTimeMillis();
        	long takeCost = 0;
            while(true)
            {
                IIndexCommand cmd = null;
                try
                {
                    // Checked at the top of each loop. An interrupt while blocked in take or sleep
                    // ends the loop through the InterruptedException handler instead.
                    if (IndexService.getInstance().cmdThread.isInterrupted())
                    {
                        break;
                    }
                    cmd = cmdQueue.take();
                    
                    // Time since the previous take returned, which covers that batch's sleep, work
                    // and sync plus the wait for this command.
                    takeCost = System.currentTimeMillis()-currentQueueTime;
                    currentQueueTime = System.currentTimeMillis();
                    // During a rebuild with a backlog, the remaining queue size is logged at most
                    // once every 10 seconds.
                    if(!cmdQueue.isEmpty() && IndexService.reindexing)
                    {
                    	long t2 = System.currentTimeMillis();
				        if (t2 - t1 > 10000) {
				        	t1 = t2;
	                    	log.debug("The number of tasks to be performed in the rebuild index queue:" + cmdQueue.size());
				        }
                    }
                    
                    //两次同步之间至少间隔SYNC_TIME_WAIT，期间的命令合并处理后再同步读索引
                    if(takeCost > SYNC_TIME_WAIT)
                    	Thread.sleep(SYNC_TIME_WAIT/10);
                    else
                    	Thread.sleep(SYNC_TIME_WAIT - takeCost);
                    // For example, if the previous take was 1200 ms ago the thread sleeps 3800 ms;
                    // after 7000 ms it sleeps 500 ms. Commands queued meanwhile are drained below.
                    execute(cmd);
                    // poll returns null once the queue is empty, so everything queued by now runs
                    // in this batch without further pauses.
                    while ((cmd = cmdQueue.poll()) != null) 
                    {
                    	execute(cmd);
                    }
                    
                    // One copy per batch. An exception in any command skips it, and commands not
                    // yet polled stay queued for the next loop.
                    syncReadIndex();
                }
                catch (InterruptedException ex)
                {
                    // Interruption ends the thread; anything still queued is not executed.
                    break;
                }
                catch (Exception ex)
                {
                    // Any other failure is logged, and the loop continues with the next take.
                    log.error(ex.getMessage(), ex);
                }
            }
        }
        
        /**
         * 执行一条索引命令
         */
        private void execute(IIndexCommand cmd) throws IOException
        {
        	// Dispatches one command to the outer service; types not listed do nothing.
        	IndexCommandType cmdType = cmd.getIndexCommandType();
        	List<IDocument> docs = null;
            switch (cmdType)
            {
                // Progress counters start at 0, which makes getRebuildIndexProgress report 0 until
                // a count arrives.
                case REBUILD_INDEX_BEGIN:
                    rebuildCount  =  0;     //重建索引的文档总数量，用于计算重建进度 
                    rebuildIndex  =  0;     //重建索引进度索引，用于计算重建进度 
                    IndexService.this.setReindexing(true);              //是否正在重建索引
                    rebuildBeginTime = System.currentTimeMillis();
                    break; 
                case REBUILD_INDEX_COUNT:
                    rebuildCount = cmd.getIntValue();
                    break; 
                // Commit first, then clear the reindexing flag so the optimize call below is not
                // skipped; passing OPTIMIZE_NUM makes the counter reach the threshold.
                case REBUILD_INDEX_END:
                    IndexService.this.commit();
                    IndexService.this.setReindexing(false);
                    IndexService.this.changeOptimizeCounter(OPTIMIZE_NUM);
                    rebuildEndTime = System.currentTimeMillis();
                    // For example, 3725 seconds print as 01:02:05.
                    long second = (rebuildEndTime - rebuildBeginTime) / 1000;
                    log.debug("Complete reconstruction of the index！Duration：" 
                            + df.format(second / 3600)
                            + ":"
                            + df.format((second / 60) % 60)
                            + ":"
                            + df.format(second % 60) + "。");
        
                   break; 
                // Each REBUILD_INDEX command counts as one progress step, whatever the size of its
                // list; its adds stay uncommitted until REBUILD_INDEX_END.
                case REBUILD_INDEX:
                	rebuildIndex++;
                	docs = cmd.getDocumnetList();
                    IndexService.this.addDocuments(docs);
                    break;
                // cleanIndex already commits and copies; the commit after it reopens the writer.
                case CLEAN_INDEX:
                	IndexService.this.cleanIndex();
                	IndexService.this.commit();
                    break;
                case CLEAN_MANUAL_INDEX:
                	IndexService.this.cleanManualIndex();
                	IndexService.this.commit();
                    break;
                // During a rebuild, deletes and adds are left for the commit at REBUILD_INDEX_END.
                case DELETE_DOCUMENT:
                	docs = cmd.getDocumnetList();
                    IndexService.this.deleteDocuments(docs);
                    //非重构索引状态下，将索引文档变更更新到硬盘
                    if(!IndexService.reindexing)
                        IndexService.this.commit();
                    break;
                case ADD_DOCUMENT:
                	docs = cmd.getDocumnetList();
                    IndexService.this.addDocuments(docs);
                    //非重构索引状态下，将索引文档变更更新到硬盘
                    if(!IndexService.reindexing)
                        IndexService.this.commit();
                    break;
                default:
                	break;
            }
        }
	}

    
    /**
     * Rebuilds the search copy: closes the writer and searcher, deletes the read directory's files
     * on disk, then copies every file except lock files from the write directory into it through
     * the store's Directory objects, overwriting files of the same names. Runs under the write
     * lock so no search sees a half-copied index. After it returns both indexWriter and
     * indexSearcher are null and are reopened lazily by ensureProcessable.
     */
    private void syncReadIndex() throws Exception {
    	// Taken before anything is closed, so no search holds the searcher or reads the read
    	// folder while its files are replaced. It is reentrant when the caller already holds it.
    	writeLock.lock();
    	try {
	    	//先释放服务端锁和IndexSearcher，否则readDirectory.listAll();读不到文件
	    	if (indexWriter != null) {
	    		indexWriter.close();
	    		indexWriter = null;
	    	}
	    	if (indexSearcher != null) {
	    		indexSearcher.close();
	    		indexSearcher = null;
	    	}
	
	    	//确保目录存在，否则删除时可能为空 
	    	storeHelper.ensureMakeDir(indexDir);
	    	storeHelper.ensureMakeDir(getReadIndexDir());
	        // Directories closed by cleanIndex or closeAll are recreated here.
	        if(directory == null) 
	        {
	            directory = storeHelper.createDirectory(indexDir);
	        }
	        if(readDirectory == null) 
	        {
	            readDirectory = storeHelper.createDirectory(getReadIndexDir());
	        }
	    	
			//清空read文件夹中所有的文件
			String[] files = readDirectory.listAll();
			// Files are deleted through java.io.File on the read folder's path, so the copy starts
			// from an empty folder.
			for (String fileName : files) {
				File file = new File(getReadIndexDir(), fileName);
				file.delete();
			}
			//复制
			IndexInput in = null;
			IndexOutput out = null;
			try {
				// Every file listed in the write folder is copied; only names containing ".lock"
				// anywhere are skipped.
				String[] srcFiles = directory.listAll();
				if(srcFiles.length > 0)
				{
					for (String fileName : srcFiles) {
						//如果把lock文件复制过去，会导致read目录被识别为锁定
						if(fileName.indexOf(".lock") > -1)
							continue;
						in = directory.openInput(fileName);
						out = readDirectory.createOutput(fileName);
						// A new buffer of 2097152 bytes is allocated for each file.
						byte[] buffer = new byte[2097152];
						// For example, a 5,000,000-byte file is copied in chunks of 2097152,
						// 2097152 and 805696 bytes.
						for (long left = in.length(); left > 0; left -= buffer.length) {
							int readByte = (int) Math.min(buffer.length, left);
							in.readBytes(buffer, 0, readByte);
							out.writeBytes(buffer, readByte);
						}
						in.close();
						in = null;
						out.close();
						out = null;
					}
				}
				else
				{
					//写索引目录为空时记录警告
					log.warn(indexDir + "下的索引文件为空，可能会导致搜索异常，这将在下次同步前恢复正常");
				}
			} finally {
				// On a failure mid-copy, the open input and output are closed here, and the
				// exception propagates after the write lock is released.
				if (in != null) {
					in.close();
					in = null;
				}
				if (out != null) {
					out.close();
					out = null;
				}
			}
		} finally {
	    	writeLock.unlock();
		}
    }
}
