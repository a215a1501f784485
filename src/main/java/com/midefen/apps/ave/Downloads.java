/*
 * Static helpers and background tasks that fetch bird data from the web into per-bird folders: a
 * map, a text summary, photo thumbnails and sound recordings. Each task resolves a numeric WA
 * reference for the bird through getrefwiki and caches it in OpenBird. The tasks then scrape pages
 * with regular expressions through getalldata and save files with getfile. A download counts only
 * when it is longer than a minimum size. Each task holds its host activity cast to a callback
 * interface, reports progress through it, and shows a short status text when it ends.
 */
package com.midefen.apps.ave;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import com.midefen.apps.xvf.Envirs;
import com.midefen.apps.xvf.MyAsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static members; the private constructor throws, so no instance can be created, even
 * by reflection.
 */
final class Downloads {

    /**
     * Connect and read timeout in milliseconds, applied separately to each connection. getfiledate
     * and hasActiveInternetConnection use their own shorter values.
     */
    static final int timeout=30000;
    /**
     * When true, getOldBirdName returns its input unchanged. getrefwiki flips this shared flag
     * briefly to look up the reverse CBRO mapping, and always flips it back right after.
     */
    static boolean wikiUsesNewCBROList=true;

    private Downloads() {
        throw new AssertionError();
    }

    /**
     * Returns true as soon as any connected network is found that is WIFI, or of any type when
     * wifionly is false. It also returns true when no ConnectivityManager is available, so callers
     * then go ahead and try the download. It returns false when the manager exists but no network
     * qualifies.
     */
    static boolean isConnected(Context context, Boolean wifionly) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isconnected=false;
        if (cm != null) {
            // From Lollipop on, networks are listed as Network handles and each one's info is
            // looked up; that info may be null, so it is checked. Older releases list NetworkInfo
            // objects directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                for (Network network : cm.getAllNetworks()) {
                    NetworkInfo nii=cm.getNetworkInfo(network);
                    if (nii != null && nii.isConnected() && (nii.getTypeName().equalsIgnoreCase("WIFI") || !wifionly)) {
                        return true;
                    }
                }
            } else {
                for (NetworkInfo ni : cm.getAllNetworkInfo()) {
                    if (ni.isConnected() && (ni.getTypeName().equalsIgnoreCase("WIFI") || !wifionly)) {
                        return true;
                    }
                }
            }
        } else {
            isconnected=true;
        }
        return isconnected;
    }


    /**
     * Builds a new map on every call. Keys are '+'-joined names in the same form DownloadSongs
     * builds from bird[0]. Each value replaces the name in the XC explore query and may carry
     * "ssp:" or "cnt:" qualifiers, which go into the query as written. A name with no key is
     * searched as it is.
     */
    static HashMap<String,String> loadXenoEquivalence() {
        HashMap<String,String> tr=new HashMap<>();
        tr.put("Tangara+cyanoptera","Thraupis+cyanoptera");
        tr.put("Troglodytes+musculus","Troglodytes+aedon+musculus");
        tr.put("Pteroglossus+flavirostris","Pteroglossus+azara+flavirostris");
        tr.put("Clibanornis+obscurus","Automolus+rubiginosus+obscurus");
        tr.put("Clibanornis+watkinsi","Automolus+rubiginosus+watkinsi");
        tr.put("Tangara+brasiliensis","Tangara+mexicana");
        tr.put("Thamnophilus+doliatus","Thamnophilus+doliatus+doliatus");
        tr.put("Thamnophilus+capistratus","Thamnophilus+doliatus+capistratus");
        tr.put("Tyto+furcata","Tyto+alba+cnt:Brazil");
        tr.put("Megascops+usta","Megascops+watsonii+usta+cnt:Brazil");
        tr.put("Schiffornis+amazonum","Schiffornis+turdina+amazonum");
        tr.put("Ammonastes+pelzelni","Myrmeciza+pelzelni");
        tr.put("Percnostola+subcristata","Percnostola+rufifrons+subcristata");
        tr.put("Percnostola+minor","Percnostola+rufifrons+minor");
        tr.put("Formicivora+littoralis","Formicivora+serrana+littoralis");
        tr.put("Clibanornis+rectirostris","Hylocryptus+rectirostris");
        tr.put("Procacicus+solitarius","Cacicus+solitarius");
        tr.put("Psophia+dextralis","Psophia+viridis+dextralis");
        tr.put("Synallaxis+simoni","Synallaxis+albilora+simoni");
        tr.put("Synallaxis+albilora","Synallaxis+albilora+albilora");
        tr.put("Megascops+watsonii","Megascops+watsonii+watsonii");
        tr.put("Myiothlypis+rivularis","Myiothlypis+rivularis+rivularis");
        tr.put("Myiothlypis+mesoleuca","Myiothlypis+rivularis+mesoleuca");
        tr.put("Phaethornis+maranhaoensis","Phaethornis+ssp:maranhaoensis");

        // SUBSPECIES
        tr.put("Icterus+chrysocephalus","Icterus+cayanensis+ssp:chrysocephalus");
        tr.put("Icterus+cayanensis","Icterus+cayanensis+ssp:cayanensis");
        tr.put("Tangara+cyanomelas","Tangara+ssp:cyanomelas");
        tr.put("Tangara+episcopus","Thraupis+episcopus");


        tr.put("Lanio+pileatus","Coryphospingus+pileatus+pileatus");
        tr.put("Lanio+cucullatus","Coryphospingus+cucullatus");
        tr.put("Lepidocolaptes+wagleri","Lepidocolaptes+ssp:wagleri");
        tr.put("Xiphorhynchus+atlanticus","Xiphorhynchus+ssp:atlanticus");
        tr.put("Agelaioides+fringillarius","Agelaioides+ssp:fringillarius");
        tr.put("Psophia+napensis","Psophia+ssp:napensis");
        tr.put("Numenius+hudsonicus","Numenius+ssp:hudsonicus");

        tr.put("Piculus+capistratus","Piculus+ssp:capistratus");
        tr.put("Piculus+paraensis","Piculus+ssp:paraensis");
        tr.put("Piculus+chrysochloros","Piculus+ssp:chrysochloros");

        tr.put("Forpus+sclateri","Forpus+ssp:sclateri");
        tr.put("Epinecrophylla+pyrrhonota","Epinecrophylla+ssp:pyrrhonota");
        tr.put("Epinecrophylla+amazonica","Epinecrophylla+ssp:amazonica");
        tr.put("Myrmotherula+heteroptera","Myrmotherula+ssp:heteroptera");
        tr.put("Pyriglena+pernambucensis","Pyriglena+ssp:pernambucensis");

        tr.put("Sciaphylax+pallens","Myrmeciza+ssp:pallens");
        tr.put("Sciaphylax+hemimelaena","Myrmeciza+ssp:hemimelaena");
        tr.put("Willisornis+poecilinotus","Willisornis+ssp:poecilinotus");
        tr.put("Hylopezus+dilutus","Hylopezus+ssp:dilutus");
        tr.put("Hylopezus+paraensis","Hylopezus+ssp:paraensis");
        tr.put("Sclerurus+scansor","Sclerurus+ssp:scansor");
        tr.put("Sclerurus+cearensis","Sclerurus+ssp:cearensis");

        tr.put("Dendrocincla+taunayi","Dendrocincla+ssp:taunayi");
        tr.put("Dendrocincla+fuliginosa","Dendrocincla+fuliginosa+cnt:Brazil");
        tr.put("Campylorhamphus+multostriatus","Campylorhamphus+ssp:multostriatus");
        tr.put("Campylorhamphus+probatus","Campylorhamphus+ssp:probatus");
        tr.put("Campylorhamphus+procurvoides","Campylorhamphus+procurvoides+cnt:Brazil");
        tr.put("Campylorhamphus+sanus","Campylorhamphus+ssp:sanus");

        tr.put("Lepidocolaptes+albolineatus","Lepidocolaptes+ssp:albolineatus");
        tr.put("Lepidocolaptes+duidae","Lepidocolaptes+ssp:duidae");
        tr.put("Lepidocolaptes+fuscicapillus","Lepidocolaptes+ssp:fuscicapillus");
        tr.put("Lepidocolaptes+layardi","Lepidocolaptes+ssp:layardi");

        tr.put("Dendrocolaptes+certhia","Dendrocolaptes+ssp:certhia");
        tr.put("Dendrocolaptes+concolor","Dendrocolaptes+ssp:concolor");
        tr.put("Dendrocolaptes+radiolatus","Dendrocolaptes+ssp:radiolatus");
        tr.put("Dendrocolaptes+juruanus","Dendrocolaptes+ssp:juruanus");
        tr.put("Dendrocolaptes+ridgwayi","Dendrocolaptes+ssp:ridgwayi");
        tr.put("Dendrocolaptes+medius","Dendrocolaptes+ssp:medius");

        tr.put("Automolus+cervicalis","Automolus+ssp:cervicalis");
        tr.put("Zimmerius+acer","Zimmerius+ssp:acer");
        tr.put("Vireo+chivi","Vireo+olivaceus+ssp:chivi");
        tr.put("Vireo+olivaceus","Vireo+olivaceus+ssp:olivaceus");
        tr.put("Saltator+coerulescens","Saltator+ssp:coerulescens");
        tr.put("Saltator+azarae","Saltator+ssp:azarae");
        tr.put("Turdus+murinus","Turdus+ignobilis+ssp:murinus");
        tr.put("Crypturellus+zabele","Crypturellus+noctivagus+ssp:zabele");
        tr.put("Ortalis+remota","Ortalis+guttata+ssp:remota");
        tr.put("Ortalis+ruficeps","Ortalis+motmot+ssp:ruficeps");

        tr.put("Phaethornis+major","Phaethornis+bourcieri+ssp:major");
        tr.put("Campylopterus+obscurus","Campylopterus+largipennis+ssp:obscurus");
        tr.put("Campylopterus+diamantinensis","Campylopterus+largipennis+ssp:diamantinensis");

        tr.put("Tringa+inornata","Tringa+semipalmata+ssp:inornata");
        tr.put("Malacoptila+minor","Malacoptila+striata+ssp:minor");
        tr.put("Trogon+chrysochloros","Trogon+rufus+ssp:chrysochloros");

        tr.put("Herpsilochmus+frater","Herpsilochmus+rufimarginatus+ssp:frater");
        tr.put("Myrmoborus+berlepschi","Myrmoborus+lugubris+ssp:berlepschi");
        tr.put("Myrmoborus+stictopterus","Myrmoborus+lugubris+ssp:stictopterus");

        tr.put("Pyriglena+similis","Pyriglena+leuconota+ssp:similis");
        tr.put("Pyriglena+maura","Pyriglena+leuconota+ssp:maura");
        tr.put("Melanopareia+bitorquata","Melanopareia+torquata+ssp:bitorquata");

        tr.put("Myrmothera+subcanescens","Myrmothera+campanisona+ssp:subcanescens");
        tr.put("Dendrocincla+atrirostris","Dendrocincla+fuliginosa+ssp:atrirostris");
        tr.put("Dendrexetastes+devillei","Dendrexetastes+rufigula+ssp:devillei");
        tr.put("Dendrexetastes+paraensis","Dendrexetastes+rufigula+ssp:paraensis");

        tr.put("Dendrocolaptes+transfasciatus","Dendrocolaptes+picumnus+ssp:transfasciatus");
        tr.put("Chiroxiphia+regina","Chiroxiphia+pareola+ssp:regina");
        tr.put("Tyrannus+monachus","Tyrannus+savana+ssp:monachus");

        tr.put("Cyphorhinus+transfluvialis","Cyphorhinus+arada+ssp:transfluvialis");
        tr.put("Cyphorhinus+modulator","Cyphorhinus+arada+ssp:modulator");
        tr.put("Cyphorhinus+interpositus","Cyphorhinus+arada+ssp:interpositus");
        tr.put("Cyphorhinus+griseolateralis","Cyphorhinus+arada+ssp:griseolateralis");
        tr.put("Polioptila+innotata","Polioptila+plumbea+ssp:innotata");
        tr.put("Polioptila+atricapilla","Polioptila+plumbea+ssp:atricapilla");
        tr.put("Polioptila+parvirostris","Polioptila+plumbea+ssp:parvirostris");
        tr.put("Turdus+arthuri","Turdus+ignobilis+ssp:arthuri");
        tr.put("Turdus+debilis","Turdus+ignobilis+ssp:debilis");

        tr.put("Arremon+polionotus","Arremon+flavirostris+ssp:polionotus");
        tr.put("Agelasticus+atroolivaceus","Agelasticus+cyanopus+ssp:atroolivaceus");
        tr.put("Caryothraustes+brasiliensis","Caryothraustes+canadensis+ssp:brasiliensis");
        return tr;
    }


    /**
     * Tries, in order, the given name, the cleaned ppname, the ppname run through the reverse CBRO
     * mapping, and finally the name WA redirects to. The first numeric reference found, or null,
     * is stored in OpenBird.refwiki. A cached non-empty reference returns at once, so every task
     * for the same bird shares a single lookup.
     */
    static String getrefwiki(String cname, String ppname) {
        if (OpenBird.refwiki!=null && OpenBird.refwiki.length()>0) {
            // On a cache hit the page name may not be set yet; it is filled in because
            // DownloadInfo builds its page URL from it.
            if (OpenBird.ppnamewiki==null) OpenBird.ppnamewiki=cleanNameWiki(ppname);
            return OpenBird.refwiki;
        }
        String ref=getDataForRefWiki(cname);
        if (ref==null) {
            // Try the scientific name
            ref=getDataForRefWiki(cleanNameWiki(ppname));
            if (ref==null) {
                // Try a CBRO name change
                String oldbird=getOldBirdName(ppname);
                // The flag is inverted so that getOldBirdName applies the mapping in the opposite
                // direction, then restored. A bn different from oldbird means the name changed in
                // the other list, and that name is tried on WA.
                wikiUsesNewCBROList= !wikiUsesNewCBROList;
                String bn=getOldBirdName(oldbird); // in case change is back
                wikiUsesNewCBROList= !wikiUsesNewCBROList;
                if (!bn.equals(oldbird)) {
                    ref=Downloads.getDataForRefWiki(cleanNameWiki(bn));
                }
                if (ref==null) {
                    // Get WA redirection (even if the name matches the CBRO)
                    String newbird=getWikiRedirectionBirdName(oldbird);
                    // A redirect target equal to the name itself says nothing new, so the redirect
                    // is asked again for the name mapped the other way, with the flag again
                    // restored afterwards.
                    if (newbird!=null && newbird.equals(oldbird)) {
                        wikiUsesNewCBROList= !wikiUsesNewCBROList;
                        String bn2=getOldBirdName(oldbird);
                        newbird=getWikiRedirectionBirdName(bn2);
                        wikiUsesNewCBROList= !wikiUsesNewCBROList;
                    }
                    if (newbird!=null && !newbird.equals(oldbird)) ref=Downloads.getDataForRefWiki(cleanNameWiki(newbird));
                }
            }
        }
        OpenBird.refwiki=ref;
        return ref;
    }

    /**
     * Reads the WA page for the bird line by line and returns the digits after "s=" or "id=" in
     * the first line that links to mapaocorrencia.php. For example, a line with
     * "mapaocorrencia.php?b=1&s=1234" gives "1234". The result is null when no line matches or
     * when the connection fails.
     */
    static String getDataForRefWiki(String bird) {
        String data=null;
        Pattern pat = Pattern.compile(".*mapaocorrencia.php.*(s=|id=)(\\d+).*",Pattern.CASE_INSENSITIVE);
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(AveActivity.WIKI+"wiki/"+bird).openConnection();
            c.setConnectTimeout(timeout); c.setReadTimeout(timeout);
            BufferedReader webpage = new BufferedReader(new InputStreamReader(c.getInputStream())); String line;
            while ((line = webpage.readLine()) != null) {
                Matcher aux = pat.matcher(line);
                if (aux.matches()) {
                    data=aux.group(2);
                    // Use the final URL, in case WA redirected to another name
                    OpenBird.ppnamewiki=cleanNameWiki(c.getURL().toString().replaceAll(".*/","").replaceAll("\\?.*",""));
                    break;
                }
            }
            c.disconnect();
        }
        catch (IOException | NullPointerException e) { e.printStackTrace(); }
        return data;
    }

    /**
     * Redirects are turned off so the Location header can be read instead of followed, and only
     * its last path segment is kept, without any query. When there is no redirect the header is
     * null and the NullPointerException is caught, so the method returns null, as it does on any
     * IOException.
     */
    static String getWikiRedirectionBirdName(String bird) {
        // Old CBRO names don't match in WA, but redirect to the more modern version: return the redirected name
        String newbirdname=null;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(AveActivity.WIKI+"wiki/"+bird).openConnection();
            c.setConnectTimeout(timeout); c.setReadTimeout(timeout);
            c.setInstanceFollowRedirects(false);
            newbirdname=c.getHeaderField("Location").replaceAll(".*/","").replaceAll("\\?.*","");
            c.disconnect();
        }
        catch (IOException | NullPointerException e) { e.printStackTrace(); }
        return newbirdname;
    }

    /**
     * Puts an underscore into the two water-name endings, turning for example "x-dagua" into
     * "x-d_agua" before the name is used in a WA page path.
     */
    static String cleanNameWiki(String bird) {
        return bird.replace("-dagua","-d_agua").replace("-nagua","-n_agua");
    }

    /**
     * Order matters. Typographic quotes and ellipses are first mapped to ASCII; the next step
     * drops every character outside printable ASCII and the 0xA0 to 0xFF range, which would
     * otherwise delete them. Entities are decoded last and in sequence, so "&amp;quot;" becomes
     * "&quot;" and not a double quote.
     */
    static String utf8ToASCII(String s) {
        return s.replaceAll("[\\u2018\\u2019\\u02B9\\u02BB\\u02BC\\u02BD\\u02C8\\u02CA\\u02CB\\u201B\\uFF07]","'")
                .replaceAll("[\\u00A8\\u201C\\u201D\\u201E\\u201F\\u2033\\u2036]","\"")
                .replaceAll("[\\u2026\\u22EF]","...")
                .replaceAll("[^\\u0020-\\u007e\\u00a0-\\u00ff]","") // keep only printable Latin-1 characters
                .replaceAll("\\u200b","")
                .replaceAll("&#039;", "'") // a few html entities left
                .replaceAll("&quot;", "\"").replaceAll("&amp;", "&").replaceAll("&gt;",">").replaceAll("&lt;","<")
                .trim();
    }

    /**
     * Renames files in dir that start with name followed by any character other than a lowercase
     * letter or dash, removing that prefix and one following underscore. For name "Foo",
     * "Foo_NS.gif" becomes "NS.gif" and "Foo.gif" becomes "NS.gif", while "Foo-bar.gif" is left
     * alone. Returns how many renames succeeded, and 0 when dir is not an existing directory.
     */
    static Integer stripcommonname(File dir, final String name) {
        if (!dir.exists() || !dir.isDirectory()) return 0;
        Integer renamed=0;
        final FileFilter filter = new FileFilter() {
            public boolean accept(File file) {
                return file.getName().matches("^"+name+"[^a-z-].*");
            }
        };
        File[] faux=dir.listFiles(filter);
        if (faux!=null) {
            for (File f:faux) {
                String fname = f.getName();
                String fnamen = fname.replaceAll("^" + name + "_?", "");
                // With the prefix removed, a bare extension is left, and this gives it the name
                // NS.gif.
                if (fnamen.equals(".gif")) fnamen = "NS.gif";
                if (f.renameTo(new File(dir, fnamen))) renamed++;
            }
        }
        return renamed;
    }

    /**
     * Collects the chosen group of every match of pat on each line of the page, in page order and
     * duplicates included. On an IOException, the matches gathered before the failure are
     * returned, so the list may be empty but is never null.
     */
    static ArrayList<String> getalldata(String url, Pattern pat, Integer group) {
        ArrayList<String> files = new ArrayList<>();
        try {
            HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
            c.setConnectTimeout(timeout); c.setReadTimeout(timeout);
            BufferedReader webpage = new BufferedReader(new InputStreamReader(c.getInputStream())); String line;
            while ((line = webpage.readLine()) != null) {
                Matcher aux = pat.matcher(line);
                while (aux.find()) files.add(aux.group(group));
            }
            c.disconnect();
        }
        catch (IOException e) { e.printStackTrace(); }
        return files;
    }

    /**
     * Returns true for an HTTP 200 reply. For a URL containing "xeno", the reply also has to have
     * an unknown length (-1) or more than 3800 bytes. Any IOException gives false.
     */
    static boolean checkurl(String url) {
        // small xeno pages are error pages
        boolean exists=false;
        try {
            HttpURLConnection c = (HttpURLConnection)(new URL(url).openConnection());
            c.setConnectTimeout(timeout); c.setReadTimeout(timeout);
            if (c.getResponseCode()==HttpURLConnection.HTTP_OK) {
                if (url.contains("xeno")) {
                    if (c.getContentLength()==-1 || c.getContentLength()>3800) exists=true;
                }
                else exists=true;
            }
        } catch (IOException e) { e.printStackTrace(); }
        return exists;
    }

    /**
     * Searches the XC explore page and keeps the distinct species links from the result. A name is
     * accepted only when exactly one distinct species comes back; zero or several hits leave the
     * search to the retries below, and null is returned if none of them gives exactly one.
     */
    static String getcnamexeno(String iname) { // I use this as a last resort if the species name does not work
        String cspec=null;
        String ispec = iname.replaceAll(" ", "+");
        Pattern pat = Pattern.compile(".*(common-name.*/species/)([^>']+).*");
        String base=AveActivity.XENO+"../explore?query=";
        LinkedHashSet<String> specseng = new LinkedHashSet<>(Downloads.getalldata(base+ispec,pat,2));

        if (specseng.size()==1) {
            cspec=(String)specseng.toArray()[0];
        } else {
            String ispecmod;
            // in case there are grays that are not grey
            ispecmod = ispec.replaceAll("(?i)Gray", "Grey");
            if (!ispec.equals(ispecmod)) {
                specseng = new LinkedHashSet<>(Downloads.getalldata(base+ispecmod, pat, 2));
                if (specseng.size()==1) {
                    cspec=(String)specseng.toArray()[0];
                }
            }
            // in case sp. pairs have been glued by dashes that are not part of a subspecies name
            ispecmod = ispec.replaceAll("-([^-]*)$", "+$1");
            if (!ispec.equals(ispecmod) && specseng.size()!=1) {
                specseng = new LinkedHashSet<>(Downloads.getalldata(base+ispecmod, pat, 2));
                if (specseng.size()==1) {
                    cspec=(String)specseng.toArray()[0];
                }
            }
        }
        return cspec;
    }

    /**
     * With the flag false, the name is looked up first in the UpdateCBRO move table and then in
     * its copy table. An empty or missing value falls through to the next table and, in the end,
     * to the input itself, so an unmapped name comes back unchanged.
     */
    static String getOldBirdName(String bird) {
        if (wikiUsesNewCBROList) return bird;
        String newname=null;
        UpdateCBRO UC=new UpdateCBRO();
        HashMap<String,String> HUC=UC.LoadMove();
        for (Map.Entry<String,String> entry:HUC.entrySet()) {
            if (entry.getKey().equals(bird)) {newname=entry.getValue(); break;}
        }
        if (newname==null || newname.isEmpty()) {
            newname=UC.LoadCopy().get(bird); // With copies, use old/new CBRO names
        }
        if (newname==null || newname.isEmpty()) {
            newname=bird;
        }
        return newname;
    }

    /**
     * Streams the body to outputfile in 1 KB chunks. Whatever the download did, the result is
     * judged only by the file left behind: a file of at most minlength bytes is deleted and false
     * is returned. With minlength 1000, a 1000-byte file counts as a failure and a 1001-byte one
     * as a success. The method can overwrite an existing file.
     */
    static boolean getfile(String url,File outputfile, int minlength) {
        try {
            HttpURLConnection c = (HttpURLConnection)(new URL(url).openConnection());
            c.setConnectTimeout(timeout); c.setReadTimeout(timeout);
            try (FileOutputStream fos = new FileOutputStream(outputfile); InputStream is = c.getInputStream()) {
                byte[] buffer = new byte[1024]; int len1;
                while ( (len1 = is.read(buffer)) != -1 ) { fos.write(buffer,0,len1); }
            } finally { c.disconnect(); }
        } catch (IOException e) {e.printStackTrace(); }
        boolean gotfile=false; // too small files are treated as error pages
        if (outputfile.exists()) {
            if (outputfile.length()<=minlength) outputfile.delete();
            else gotfile=true;
        }
        return gotfile;
    }

    /**
     * Returns the Content-Length of a 200 reply, which is -1 when the server does not send it, and
     * -1 for other statuses. Failures are coded as -2 for a malformed URL, -3 for a timeout and -4
     * for any other IOException. The narrower catches must come before IOException because both
     * are subclasses of it.
     */
    static long getfilesize(String url) {
        long size=-1;
        try {
            HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
            c.setConnectTimeout(timeout); c.setReadTimeout(timeout);
            if (c.getResponseCode()==HttpURLConnection.HTTP_OK) size=c.getContentLength();
            c.disconnect();
        } catch (MalformedURLException e) { size=-2; e.printStackTrace();
        } catch (SocketTimeoutException e) { size=-3; e.printStackTrace();
        } catch (IOException e) {size=-4; e.printStackTrace(); }
        return size;
    }

    /**
     * Sends a HEAD request and returns the Last-Modified time in milliseconds for a 200 reply,
     * which is 0 if the header is missing. Any other status comes back negated, so 404 gives -404.
     * An IOException leaves 0.
     */
    static long getfiledate(String url) {
        long date=0;
        try {
            HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
            c.setRequestMethod("HEAD");
            c.setConnectTimeout(5000); c.setReadTimeout(5000);
            if (c.getResponseCode()==HttpURLConnection.HTTP_OK) date=c.getLastModified();
            else date=-c.getResponseCode();
            c.disconnect();
        } catch (IOException e) { e.printStackTrace(); }
        return date;
    }

    /**
     * Returns true only if the app home page answers 200 within 10 seconds to connect and 10 to
     * read. Any IOException gives false.
     */
    static boolean hasActiveInternetConnection() {
        try {
            HttpURLConnection urlc = (HttpURLConnection) (new URL(AveActivity.AVEHP).openConnection());
            urlc.setRequestProperty("User-Agent", "Test");
            urlc.setRequestProperty("Connection", "close");
            urlc.setConnectTimeout(10000);
            urlc.setReadTimeout(10000);
            urlc.connect();
            return (urlc.getResponseCode() == HttpURLConnection.HTTP_OK);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    static String sha1(File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[8192];
            int n = 0;
            while (n != -1) {
                try { n = fis.read(buffer); } catch (IOException e) { e.printStackTrace(); return null; }
                if (n > 0) { digest.update(buffer, 0, n); }
            }
            // 20 digest bytes become 40 lowercase hex characters. A file that cannot be opened or
            // read to its end gives null.
            return bytesToHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException e) { e.printStackTrace(); }
        return null;
    }

    /**
     * The mask turns the signed byte into 0 to 255 before the shift. Without it, byte 0xAB (-85)
     * shifted right would give an index far outside the table. With it, 171 gives 'a' from 171>>>4
     * = 10 and 'b' from 171&0x0F = 11.
     */
    static String bytesToHex(byte[] bytes)  {
        char[] hexArray = "0123456789abcdef".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Downloads the bird's WA page and keeps the text from the first section up to the reference
     * section, cleaned to plain ASCII, as info.txt in the bird's info folder. bird[0] and bird[1]
     * are passed to getrefwiki as its two names. The activity must implement OnInfoDownloaded, or
     * the cast in the constructor throws.
     */
    static class DownloadInfo extends MyAsyncTask {
        private final OnInfoDownloaded listener; final String[] bird; String msg;
        DownloadInfo(Activity act, String... birdnames) { super(act);
            listener=(OnInfoDownloaded) act; bird=birdnames; listener.updatedowninfo("Getting\nInfo...");
        }
        @Override
        public void onPostExecute() { if (msg!=null && !msg.equals("")) listener.updatedowninfo(msg); }
        @Override
        public void doInBackground() {
            // When no folder named after bird[1] exists, the folder returned by OpenBird.getdir is
            // used.
            File birdinfodir=new File(AveActivity.INFO_DIR,bird[1]);
            if (!birdinfodir.exists()) birdinfodir=OpenBird.getdir(AveActivity.INFO_DIR);
            if (Downloads.getrefwiki(bird[0],bird[1])==null) {
                msg="No bird\nfound??";
            } else {
                File infofile = new File(AveActivity.DOWNS, "infofile");
                File infotxt = new File(AveActivity.DOWNS, "info.txt");
                String line, line1, lineant = "";
                Pattern pat, pat1;
                Pattern clean = Pattern.compile("<th class=.col.*th>|.*span class=.caption.*|.*div class=.(wa-)?wikifoto.*| *<div .*mapaRegistros.*|.*showPlayerTagSom.*| *<div .*.*ncias *registradas *no *WikiAves.*| *https?://[^ ]*|<[^>]*>|&nbsp;|^[\\s\\t]+|(?m)^$");
                if (infotxt.exists() && infotxt.isFile()) infotxt.delete(); // it may be left over from a previous try
                // The page name comes from OpenBird.ppnamewiki, which getrefwiki has just set. If
                // the download fails or is too short, getfile leaves no infofile, opening it
                // throws, and the task reports an error.
                Downloads.getfile(AveActivity.WIKI + "wiki/" + OpenBird.ppnamewiki, infofile, 100);
                try (FileInputStream fis = new FileInputStream(infofile)) {
                    try (FileOutputStream fos = new FileOutputStream(infotxt)) {
                        Writer out = new OutputStreamWriter(fos, Envirs.MyEncoding);
                        try (BufferedReader br = new BufferedReader(new InputStreamReader(fis))) {
                            pat = Pattern.compile(".*sectionedit1.*", Pattern.CASE_INSENSITIVE);
                            while ((line = br.readLine()) != null) if (pat.matcher(line).matches()) break;
                            pat1 = Pattern.compile(".*sectionedit[1-9].*Refer.ncia.*", Pattern.CASE_INSENSITIVE);
                            if (line != null) {
                                line = clean.matcher(line).replaceAll("");
                                out.write(utf8ToASCII(line) + "\n");
                            }
                            // Copies lines until a section-edit line containing "Refer" followed
                            // by one character and "ncia", or until the end of the page. The clean
                            // pattern removes tags, links, entities, photo, map and player blocks,
                            // leading whitespace and empty lines.
                            while ((line1 = br.readLine()) != null && !pat1.matcher(line1).matches()) {
                                line1 = clean.matcher(line1).replaceAll("");
                                // lineant holds the last line written. A blank line is written
                                // only after a non-blank one, so runs of blank lines collapse to
                                // one. Because lineant starts empty, blank lines right after the
                                // first line are dropped.
                                if (lineant.length() == 0 && line1.length() == 0) continue;
                                lineant = line1;
                                out.write("\n" + utf8ToASCII(line1));
                            }
                            br.close();
                        }
                        out.close();
                    }
                } catch (IOException e) { e.printStackTrace(); msg="ERROR\ngetting\ninfo!"; return; }
                infofile.delete();
                // A result of 100 bytes or less is treated as empty. It stays in DOWNS and does
                // not replace the stored info.
                if (infotxt.length() > 100) {
                    infotxt.renameTo(new File(birdinfodir, "info.txt"));
                    msg="Got\ninfo";
                } else msg="No\ninfo!";
            }
        }
    }

    /**
     * Fetches the NS.gif map from the app site and, when isbr is true, the WA occurrence map for
     * the bird. count is the number of maps added or changed and countt the number found on the
     * server. The activity must implement OnMapsDownloaded.
     */
    static class DownloadMaps extends MyAsyncTask {
        private final OnMapsDownloaded listener; final String[] bird; final boolean isbr;
        File birdmapdir; Integer count; Integer countt; String msg;
        DownloadMaps(Activity act, Boolean isbr, String... birdnames) { super(act);
            countt=count=0; listener=(OnMapsDownloaded) act; this.isbr=isbr; bird=birdnames; listener.updatedowninfo("Getting\nmaps...");
        }
        // size 666 marks a map whose size is not known beforehand
        void mapget(String url, long size, File deffile, File downloadedfile) {
            // Zero, -1 (length unknown) and the negative error codes from getfilesize all skip the
            // map. A known size that equals the stored file's length also skips it, so an
            // unchanged map is not downloaded again.
            if (size>0) {
                if (size!=666) countt++;
                if (!deffile.exists() || size!=deffile.length()) {
                    if (Downloads.getfile(url,downloadedfile,1000)) {
                        // A PNG that does not decode is an error page, like a short file: the stored
                        // map stays.
                        if (downloadedfile.getAbsolutePath().endsWith("png") && BitmapFactory.decodeFile(downloadedfile.getAbsolutePath()) == null) { downloadedfile.delete(); return; }
                        // A map of unknown size counts as available only after it has downloaded
                        // and, for a PNG, decoded.
                        if (size==666) countt++;
                        if (deffile.exists()) {
                            // A replaced map counts as new only when its length changed.
                            if (deffile.length()!=downloadedfile.length()) count++;
                            deffile.delete();
                        } else {
                            // remove the map stored with an older suffix
                            File oldsuffix=new File(deffile.getAbsolutePath().replaceFirst("jpg$","gif"));
                            if (oldsuffix.exists()) oldsuffix.delete();
                            oldsuffix=new File(deffile.getAbsolutePath().replaceFirst("jpg$","png"));
                            if (oldsuffix.exists()) oldsuffix.delete();
                            count++;
                        }
                        // A PNG is re-encoded as JPEG at quality 60 into the .jpg target, and the
                        // PNG is deleted. Any other type is just moved over the target.
                        if (downloadedfile.getAbsolutePath().endsWith("png")) {
                            Bitmap bmp = BitmapFactory.decodeFile(downloadedfile.getAbsolutePath());
                            try {
                                FileOutputStream fos=new FileOutputStream(deffile.getAbsolutePath());
                                bmp.compress(Bitmap.CompressFormat.JPEG, 60, fos );
                                try { fos.close(); } catch (IOException e) { e.printStackTrace(); }
                            } catch (FileNotFoundException e) { e.printStackTrace(); }
                            downloadedfile.delete();
                        } else downloadedfile.renameTo(deffile);
                    }
                }
            }
        }
        @Override
        public void onPostExecute() { super.onPostExecute();
            // The activity reloads its map only when something new was stored.
            if (count>0) listener.prepareMap();
            listener.updatedowninfo(msg);
        }
        @Override
        public void doInBackground() {
            birdmapdir=new File(AveActivity.MAPS_DIR,bird[1]);
            if (!birdmapdir.exists()) birdmapdir=OpenBird.getdir(AveActivity.MAPS_DIR);
            // Prefix stripping runs only when NOTMINECOLOR is the string "FFFFFF".
            if (AveActivity.NOTMINECOLOR.equals("FFFFFF")) Downloads.stripcommonname(birdmapdir,bird[1]);
            String url=AveActivity.AVEHP+"Maps/"+bird[1]+"/NS.gif";
            long size=Downloads.getfilesize(url);
            File outputfile=new File(AveActivity.DOWNS,"NS.gif");
            File deffile=new File(birdmapdir,"NS.gif");
            mapget(url,size,deffile,outputfile);
            if (isbr) {
                String ref=Downloads.getrefwiki(bird[0],bird[1]);
                if (ref!=null && ref.length()>0) {
                    String url1=AveActivity.WIKI+"mapaocorrencia.php?b=1&s="+ref;
                    File outputfile1=new File(AveActivity.DOWNS,"WA.png");
                    File deffile1=new File(birdmapdir,"WA.jpg");
                    // The WA map size is not known in advance, so 666 makes mapget download it
                    // every time and count it only once it decodes.
                    mapget(url1,666,deffile1,outputfile1);
                }
            }
            if (count==0) msg="No new\nmaps";
            else msg="Got "+count+"/"+countt+"\nmaps";
        }
    }

    /**
     * Downloads up to MAXDOWN WA photo thumbnails for the bird, skipping any whose id is already
     * stored. The status text is updated before each download. The activity must implement
     * OnThumbsDownloaded.
     */
    static class DownloadThumbs extends MyAsyncTask {
        private final OnThumbsDownloaded listener; final String[] bird;
        File birdthumbsdir; String msg;
        DownloadThumbs(Activity act, String... birdnames) { super(act); listener=(OnThumbsDownloaded) act; bird=birdnames; listener.updatedowninfo("Getting\nthumbs..."); }
        @Override
        public void onProgressUpdate() { if (!msg.equals("")) listener.updatedowninfo(msg); }
        @Override
        public void onPostExecute() { listener.prepareImages(); if (msg!=null && !msg.equals("")) listener.updatedowninfo(msg); }
        @Override
        public void doInBackground() {
            birdthumbsdir=new File(AveActivity.THUMBS_DIR, bird[1]);
            if (!birdthumbsdir.exists()) birdthumbsdir=OpenBird.getdir(AveActivity.THUMBS_DIR);
            int count=0;
            String message;
            String ref=Downloads.getrefwiki(bird[0],bird[1]);
            if (ref==null || ref.length()==0) msg="No bird\nfound??";
            else {
                // Captures each photo link in the JSON listing. Escaped slashes stay inside the
                // captured text and are removed just before downloading.
                Pattern pat = Pattern.compile("link.:.(http[^,\\s]*/\\d+#_[\\da-zA-Z]*.jpg)",Pattern.CASE_INSENSITIVE);
                ArrayList<String> files = getalldata(AveActivity.WIKI+"getRegistrosJSON.php?tm=f&t=s&o=mp&s="+ref,pat,1);
                if (files==null || files.size()<=0) msg="No\nthumbs";
                else {
                    int top=Math.min(AveActivity.MAXDOWN,files.size());
                    msg="Getting "+top+"\nthumbs...";
                    publishProgress();
                    TreeSet<String> names=new TreeSet<>();
                    if (birdthumbsdir.exists() && birdthumbsdir.isDirectory()) {
                        File[] faux = birdthumbsdir.listFiles();
                        if (faux != null) {
                            for (File mythumbfile : faux)
                                names.add(mythumbfile.getName().replaceAll(".*_", "").replaceAll(".*WA", ""));
                        }
                    }
                    for (String file:files) {
                        String filen=file.replaceAll(".*/","").replaceAll("#_.*","m.jpg"); // local name: id + "m.jpg"
                        if (!names.contains(filen)) {
                            File outputfile = new File(birdthumbsdir, filen);
                            if (!outputfile.exists()) {
                                msg = "Getting " + (count + 1) + "/" + top + "\nthumbs...";
                                publishProgress();
                                // Backslashes are removed and "#_" becomes "q_" to form the
                                // thumbnail address. A successful file is renamed with "5", a
                                // two-digit count and "_WA", so the third thumbnail 12345 becomes
                                // "503_WA12345m.jpg". The counter keeps only its last two digits.
                                if (Downloads.getfile(file.replace("\\","").replace("#_","q_"), outputfile,1000)) {
                                    count++;
                                    message="00"+count;
                                    message=message.substring(message.length()-2);
                                    outputfile.renameTo(new File(birdthumbsdir, "5" + message + "_WA" + filen));
                                }
                                // The limit counts successful downloads only, so failed ones do
                                // not use it up.
                                if (count == AveActivity.MAXDOWN) break;
                            }
                        }
                    }
                    if (count==0) msg="No new\nthumbs";
                    else msg = "Got " + count + "/" + top + "\nthumbs";
                }
            }
        }
    }

    /**
     * Downloads recordings for the bird, first from XC and then from WA, up to MAXDOWN from each.
     * bird[0] gives the XC scientific name, bird[1] the folder and WA lookup, and bird[2] the
     * English name used as a last resort. The activity must implement OnSongsDownloaded.
     */
    static class DownloadSongs extends MyAsyncTask {
        private final OnSongsDownloaded listener; final String[] bird;
        File birdsongdir; String msg;
        ArrayList<String> triednames = new ArrayList<>();
        DownloadSongs(Activity act, String... birdnames) { super(act);
            listener=(OnSongsDownloaded) act; bird=birdnames; listener.updatedowninfo("Getting\nsongs...");
        }
        /**
         * Returns XC recording ids for the query, or null if this exact name was already tried in
         * this task. Results from the quality-filtered query come first. If they are fewer than
         * MAXDOWN, ids from an unfiltered query are appended until the list holds MAXDOWN. Ids
         * found by both queries appear twice and are merged later by a LinkedHashSet.
         */
        ArrayList<String> lookForXenoCodes (String brd) {
            if (triednames.contains(brd)) return null; triednames.add(brd); // do not repeat XC tries
            Pattern pat = Pattern.compile(".*id=.xc_audio_(\\d+).*",Pattern.CASE_INSENSITIVE);
            String s = brd.replaceAll("[- ]", "+");
            String pref="+q:\">D\"";
            ArrayList<String> f = getalldata(AveActivity.XENO+"../explore?query="+s+pref, pat, 1);
            if (f==null || f.size()>=AveActivity.MAXDOWN) return f;
            // if the rated query yields too few results, fill up with any kind of recordings
            ArrayList<String> fl = getalldata(AveActivity.XENO+"../explore?query="+s, pat, 1);
            for (String fl1:fl) {
                f.add(fl1);
                if (f.size()==AveActivity.MAXDOWN) break;
            }
            return f;
        }
        protected void publishProgress(String ms) { msg=ms; publishProgress(); }
        /**
         * msg is always assigned before publishProgress is called, either through
         * publishProgress(String) or just before the final call.
         */
        @Override
        public void onProgressUpdate() { listener.prepareMusic(); listener.songinfo(); if (!msg.equals("")) listener.updatedowninfo(msg); }
        @Override
        public void doInBackground() {
            HashMap<String,String> tr= loadXenoEquivalence();
            ArrayList<String> files;
            String pref,counter,message=null;
            String co;
            // Spaces, dashes and underscores become '+', giving the key form used by
            // loadXenoEquivalence.
            String brd=bird[0].replaceAll("[- _]","+");
            int top;
            Pattern pat;
            birdsongdir=new File(AveActivity.SONGS_DIR, bird[1]);
            if (!birdsongdir.exists()) birdsongdir=OpenBird.getdir(AveActivity.SONGS_DIR);
            int count,countt,countwa,counttwa;
            count=countt=countwa=counttwa=0;
            if (tr.containsKey(brd)) files=lookForXenoCodes(tr.get(brd));
            else files = lookForXenoCodes(brd); // XC species
            if (files==null || files.size()==0) {
                if (!tr.containsKey(brd)) {
                    publishProgress("No Taxon found in XC.\nTrying as a\nsubspecies...");
                    // Every '+' becomes "+ssp:", so "Foo+bar" is searched as "Foo+ssp:bar". A
                    // mapped name skips this step, since its value already carries any qualifier.
                    brd=brd.replaceAll("\\+","+ssp:");
                    files = lookForXenoCodes(brd); // XC subspecies
                }
                if (files==null || files.size()==0) {
                    publishProgress("No Taxon found in XC.\nTrying English\nname...");
                    brd=Downloads.getcnamexeno(bird[2].replaceAll("[-+]","+"));
                    // A failed English-name lookup only records the error. The WA part still runs,
                    // and its own result is appended to the message.
                    if (brd==null) message="ERROR!\nProblem with\nSpecies names\nor connection to XC.";
                    else files=lookForXenoCodes(brd); // XC English name
                }
            }
            TreeSet<String> names=new TreeSet<>();
            if (birdsongdir.exists() && birdsongdir.isDirectory()) {
                File[] faux = birdsongdir.listFiles();
                if (faux!=null) {
                    // normalize local names to _XC... / _WA...
                    for (File mysongfile : faux)
                        names.add(mysongfile.getName().replaceAll(".*XC", "_XC").replaceAll(".*WA", "_WA"));
                }
            }
            if (files!=null && files.size()>0) {
                LinkedHashSet<String> filess=new LinkedHashSet<>(files);
                top=Math.min(AveActivity.MAXDOWN,filess.size()); counter=top+"";
                publishProgress("Getting\n"+counter+" songs\n(XC)...");
                for (String file:filess) {
                    // countt counts attempts, not successes, and files already stored do not
                    // count. It caps the number of tries and numbers each file: the fourth attempt
                    // is saved as "04_XC…mp3" even when earlier attempts failed.
                    if (countt==AveActivity.MAXDOWN) break;
                    String nm="_XC"+file+".mp3";
                    if (names.contains(nm)) continue;
                    countt++;
                    File outputfile=new File(AveActivity.DOWNS,nm);
                    publishProgress("Getting\n"+countt+"/"+counter+" songs\n(XC)...");
                    if (Downloads.getfile(AveActivity.XENO+"../"+file+"/download",outputfile,1000)) {
                        count++;
                        co="00"+countt;
                        co=co.substring(co.length()-2);
                        outputfile.renameTo(new File(birdsongdir,co+nm));
                        publishProgress("");
                    }
                }
                publishProgress("Got\n"+count+"/"+countt+"\nsongs (XC)");
            }
            // WA song links are listed with a .jpg ending. The audio address is made by removing
            // backslashes, turning "#_" into "_" and ".jpg" into ".mp3".
            pat = Pattern.compile("link.:.(http[^,\\s]*/\\d+#_[\\da-zA-Z]*.jpg)",Pattern.CASE_INSENSITIVE);
            pref="_WA";
            String ref=Downloads.getrefwiki(bird[0],bird[1]);
            if (ref==null || ref.length()<=0) {
                message = message==null ? "No bird in WA" : message+"\nNo bird in WA";
            } else {
                files = getalldata(AveActivity.WIKI+"getRegistrosJSON.php?tm=s&t=s&o=mp&s="+ref,pat,1);
                if (files != null && files.size() > 0) {
                    LinkedHashSet<String> filess=new LinkedHashSet<>(files);
                    top=Math.min(AveActivity.MAXDOWN,filess.size()); counter=top+"";
                    publishProgress("Getting\n"+counter+" songs\n(WA)...");
                    for (String file:filess) {
                        if (counttwa==AveActivity.MAXDOWN) break;
                        String ff=file.replace("\\","").replace("#_","_").replace(".jpg",".mp3");
                        // The local name is "_WA" plus the text between the last '/' and the first
                        // underscore. For example, ".../12345_abc.mp3" gives "_WA12345.mp3", which
                        // matches the normalized stored names.
                        String nm=pref+ff.substring(ff.lastIndexOf('/')+1,ff.indexOf('_'))+".mp3";
                        if (names.contains(nm)) continue;
                        counttwa++;
                        File outputfile = new File(AveActivity.DOWNS, nm);
                        publishProgress("Getting\n"+counttwa+"/"+counter+" songs\n(WA)...");
                        if (Downloads.getfile(ff, outputfile,1000)) {
                            countwa++; //here count only those that finished the download
                            co="00"+counttwa; co=co.substring(co.length()-2);
                            outputfile.renameTo(new File(birdsongdir,"5"+co+nm)); // prefix 5 places WA songs after the XC ones
                            publishProgress("");
                        }
                    }
                }
            }
            // For example, 3 of 5 XC attempts and 2 of 4 WA attempts give "Got\n3/5+2/4\nsongs".
            // An earlier error message takes priority over the counts.
            if (message!=null) msg=message;
            else if (count+countwa==0) msg="No new\nsongs";
            else msg="Got\n"+count+"/"+countt+"+"+countwa+"/"+counttwa+"\nsongs";
            // This task has no onPostExecute, so this last update is what shows the final status.
            publishProgress();
        }
    }

    /**
     * Callback the host activity must implement for DownloadInfo, which receives its status texts.
     */
    interface OnInfoDownloaded { void updatedowninfo(String msg); }

    /**
     * Callback for DownloadThumbs. prepareImages runs after each run, even when nothing was
     * downloaded.
     */
    interface OnThumbsDownloaded { void prepareImages(); void updatedowninfo(String msg); }

    /**
     * Callback for DownloadSongs. Its three methods are called on every progress update.
     */
    interface OnSongsDownloaded { void prepareMusic(); void songinfo(); void updatedowninfo(String msg); }

    /**
     * Callback for DownloadMaps. prepareMap runs only when at least one map was added or changed.
     */
    interface OnMapsDownloaded { void prepareMap(); void updatedowninfo(String msg); }
}
