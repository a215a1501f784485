/*
 * Migrates per-species data folders on disk to a new list of species names, driven by three
 * hard-coded maps that pair new names with old folder names or with note text.
 * UpdateCBROandOtherStuff loads all three maps, then runs Move, Copy and Obs in that order. Move
 * renames old folders under the thumbnail, info, song and map directories, then calls Rename and
 * rewrites the user list file through UpdateUserLists. Copy fills new folders with copies of an
 * old folder's files, then calls Rename. Obs writes an obs.txt note per species, and HasToExecute
 * tests for one of those notes to decide whether the migration is still pending.
 */
package com.midefen.apps.ave;

import android.content.Context;
import android.util.Log;

import com.midefen.apps.xvf.Envirs;
import com.midefen.apps.xvf.SearchOut;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class UpdateCBRO {

    /**
     * Set only by UpdateCBROandOtherStuff and read only by UpdateUserLists, for string resources
     * and the file write, so it must be assigned before Move reaches that call.
     */
    private Context context;

    /**
     * Move has to run before Copy: several copy sources, such as "uirapuru-da-guiana" or
     * "caraxue-dos-tepuis", only exist once Move has renamed "uirapuru" or
     * "caraxue-de-bico-preto". Obs runs last, so a note lands in the folder Copy has already
     * created.
     */
    void UpdateCBROandOtherStuff(Context cont) {
        context = cont;
        HashMap<String, String> move = LoadMove();
        HashMap<String, String> copiar = LoadCopy();
        HashMap<String, String> obs = LoadObs();
        Move(move);             // Moves folders
        Copy(copiar);           // Creates copies in new taxonomic names
        Obs(obs);               // Creates obs.txt file with more info
    }

    /**
     * Keys are new folder names and values are old ones; each pair is tried in each of the four
     * data directories. For example, "fragata" -> "tesourao" renames THUMBS_DIR/tesourao to
     * THUMBS_DIR/fragata, and likewise in the other three directories.
     */
    void Move(HashMap<String, String> mover) {
        if (mover == null || mover.size() == 0)
            return;
        // INFO_DIR is moved here, but Rename, called afterwards, leaves it out.
        File[] Carpetas = new File[] {AveActivity.THUMBS_DIR, AveActivity.INFO_DIR, AveActivity.SONGS_DIR, AveActivity.MAPS_DIR};
        String ns, os;
        for (File d : Carpetas) {
            File n, o;
            // Counts successful renames in this directory only and is reset per directory, so the
            // log shows, for example, "thumbs TOTAL mover: 90/98".
            int x = 0;
            for (Map.Entry<String, String> pairs : mover.entrySet()) {
                n = new File(d, pairs.getKey());
                o = new File(d, pairs.getValue());
                ns = d.getName() + "/" + pairs.getKey();
                os = d.getName() + "/" + pairs.getValue();
                // A missing old folder is only logged, so a species with no downloaded data is
                // skipped without stopping the other pairs.
                if (!o.isDirectory()) {
                    Log.w("UpdateCBRO", "### MOVE ERROR: Folder does not exist: " + ns);
                    continue;
                }
                // A non-empty new folder is never overwritten, so running Move a second time
                // leaves data that was already moved in place.
                if (n.exists() && n.isDirectory() && n.listFiles().length > 0) {
                    Log.w("UpdateCBRO", "### MOVE ERROR: Folder exists and it's not emtpy: " + ns);
                    continue;
                }
                // What is left here is an empty directory or a plain file, and it is removed so
                // that renameTo can take its name.
                if (n.exists())
                    n.delete();
                if (o.renameTo(n))
                    x++;
                else
                    Log.w("UpdateCBRO", "### ERROR MOVING FOLDER: " + os + " --> " + ns);
            }
            Log.w("UpdateCBRO", "######### " + d.getName() + " TOTAL mover: " + x + "/" + mover.size());
        }
        // Runs once after all four directories, whether or not any folder was moved, with the same
        // new/old pairs.
        Rename(mover);          // Renames files
        UpdateUserLists(mover); // Updates User Lists
    }

    /**
     * Uses the same key/value layout and skip rules as Move, but the old folder stays in place and
     * its files are duplicated, so one old folder can seed several new ones, as four "uirapuru-*"
     * entries all read "uirapuru-da-guiana".
     */
    void Copy(HashMap<String, String> copiar) {     // copiar: COPIES new taxonomy from the old one.
        if (copiar == null || copiar.size() == 0) return;
        File[] Carpetas = new File[] {AveActivity.THUMBS_DIR, AveActivity.INFO_DIR, AveActivity.SONGS_DIR, AveActivity.MAPS_DIR};
        String ns, os;
        for (File d: Carpetas) {
            File n, o;
            int x = 0;
            for (Map.Entry<String, String> pairs : copiar.entrySet()) {
                n = new File(d, pairs.getKey());      // New
                o = new File(d, pairs.getValue());   // Old
                ns = d.getName() + "/" + pairs.getKey();
                os = d.getName() + "/" + pairs.getValue();
                // Guards against a pair whose two names resolve to the same path, which would copy
                // each file onto itself.
                if (o.getAbsoluteFile().equals(n.getAbsoluteFile())) {
                    Log.w("UpdateCBRO", "### COPY ERROR: Same files: " + ns + " = " + os);
                    continue;
                }
                if (!o.isDirectory()) {
                    Log.w("UpdateCBRO", "### COPY ERROR: Folder does not exist: " + os);
                    continue;
                }
                if (n.exists() && n.isDirectory() && n.listFiles().length > 0) {
                    Log.w("UpdateCBRO", "### COPY ERROR: Folder exists and it's not empty: " + ns);
                    continue;
                }
                // x is raised once the new folder exists, whether it was already there empty or
                // was just created, so it counts prepared folders, not copied files.
                if (!n.exists() && !n.mkdir()) {
                    Log.w("UpdateCBRO", "### ERROR CREATING FOLDER: " + ns);
                    continue;
                } else
                    x++;
                // Now copy files
                FileChannel source = null;
                FileChannel destination = null;
                // Lists only the direct entries of the old folder; a null result means the listing
                // failed and nothing is copied. A subdirectory entry makes FileInputStream throw,
                // which is logged for that entry alone.
                String[] faux = o.list();
                if (faux != null) {
                    for (String nf : faux) {
                        File fn = new File(n, nf);
                        // Nested try/finally blocks close the channels, then the output stream,
                        // then the input stream, even when a step throws; an IOException for one
                        // file is logged and the loop moves on to the next file.
                        try {
                            FileInputStream fis = new FileInputStream(new File(o, nf));
                            try {
                                FileOutputStream fos = new FileOutputStream(fn);
                                try {
                                    fn.createNewFile();
                                    try {
                                        source = fis.getChannel();
                                        destination = fos.getChannel();
                                        // transferFrom may move fewer bytes than asked, so the
                                        // loop resumes at the running count. A 10,000-byte file
                                        // that moves 8,192 bytes first then asks for the last
                                        // 1,808 at position 8,192; a zero-byte file runs the body
                                        // once and stops because 0 < 0 is false.
                                        long count = 0;
                                        long size = source.size();
                                        do {
                                            count += destination.transferFrom(source, count, size - count);
                                        } while (count < size);
                                    } finally {
                                        if (source != null) source.close();
                                        if (destination != null) destination.close();
                                    }
                                } finally {
                                    fos.close();
                                }
                            } finally {
                                fis.close();
                            }
                        } catch (IOException e) {
                            Log.w("UpdateCBRO", "### ERROR CREATING FILE: " + ns + "/" + nf);
                            e.printStackTrace();
                        }
                    }
                }
            }
            Log.w("UpdateCBRO", "######### " + d.getName() + " TOTAL copiar: " + x + "/" + copiar.size());
        }
        // Rename receives the copy map, so the new copied folders are processed the same way as
        // the moved ones.
        Rename(copiar);          // Renames files
    }

    /**
     * Each entry passes the new folder and the old name to Downloads.stripcommonname and adds up
     * the int it returns. The whole step only runs when AveActivity.NOTMINECOLOR equals "FFFFFF";
     * for any other value it returns at once. INFO_DIR is not in the list.
     */
    void Rename(HashMap<String, String> rename) {   // rename: RENAMES directly on the new taxonomy.
        if (rename == null || rename.size() == 0 || ! AveActivity.NOTMINECOLOR.equals("FFFFFF")) return;
        File[] Carpetas = new File[] {AveActivity.THUMBS_DIR, AveActivity.SONGS_DIR, AveActivity.MAPS_DIR};
        for (File d: Carpetas) {
            File n;
            int x = 0;
            for (Map.Entry<String, String> pairs : rename.entrySet()) {
                n = new File(d, pairs.getKey());
                x = x + Downloads.stripcommonname(n, pairs.getValue());
            }
            Log.w("UpdateCBRO", "###### " + d.getName() + " TOTAL rename: " + x + "/" + rename.size() + " ");
        }
    }

    /**
     * Keys are folder names under INFO_DIR and values are the text written to that folder's
     * obs.txt.
     */
    void Obs(HashMap<String, String> obs) {         // obs : OBSERVATIONS to add in the new obs.txt file
        if (obs == null || obs.size() == 0) return;
        int x = 0;
        // Declared outside the loop and closed in the finally of every pass; if creating a writer
        // fails, out still points to the previous, already closed writer, and closing it again
        // does nothing.
        PrintWriter out = null;
        File paraux;
        String ns;
        for (Map.Entry<String, String> pairs : obs.entrySet()) {
            File n = new File(AveActivity.INFO_DIR, pairs.getKey() + "/obs.txt");
            ns = AveActivity.INFO_DIR.getName() + "/" + pairs.getKey();
            // An existing obs.txt is never appended to, so a second run leaves each note written
            // once.
            if (n.exists()) {
                Log.w("UpdateCBRO", "### WARNING: obs.txt file exists (skipping) in " + ns);
                continue;
            }
            paraux = n.getParentFile();
            // mkdir creates only the last level, so this works only when INFO_DIR itself already
            // exists; a failure skips that entry.
            if (paraux == null || (! paraux.exists() && ! paraux.mkdir())) {
                Log.w("UpdateCBRO", "### ERROR CREATING folder " + paraux);
                continue;
            }
            try {
                // Append mode has no effect in practice, because the file was checked to be
                // missing just before.
                out = new PrintWriter(new BufferedWriter(new FileWriter(n, true)));
                out.append(pairs.getValue());
                x++;
            } catch (IOException e) {
                Log.w("UpdateCBRO", "### ERROR WRITING obs.txt FILE in " + ns);
                e.printStackTrace();
            } finally {
                if (out != null) out.close();
            }
        }
        Log.w("UpdateCBRO", "### TOTAL Information files: " + x + "/" + obs.size());
    }

    /**
     * Each value is "Split " followed by a scientific name, for example "zabele" -> "Split
     * Crypturellus noctivagus". Most keys are new names from LoadCopy, but "surucua-dourado",
     * "carretao" and "furriel" are the old names their copies start from, so those notes go into
     * the source folders.
     */
    HashMap<String, String> LoadObs() {         // obs : OBSERVATIONS to add in the new obs.txt file
        HashMap<String, String> obs = new HashMap<>();
        // Explanation for the observations.
           String X="Split ";
        obs.put("corujinha-de-belem", X + "Megascops usta");
        obs.put("zabele", X + "Crypturellus noctivagus");
        obs.put("aracua-guarda-faca", X + "Ortalis guttata");
        obs.put("aracuazinho", X + "Ortalis motmot");
        obs.put("rabo-branco-de-barriga-cinza", X + "Phaethornis bourcieri");
        obs.put("asa-de-sabre-de-cauda-escura", X + "Campylopterus largipennis");
        obs.put("asa-de-sabre-do-espinhaco", X + "Campylopterus largipennis");
        obs.put("macarico-grande-de-asa-branca", X + "Tringa semipalmata");
        obs.put("barbudo-rajado-pequeno", X + "Malacoptila striata");
        obs.put("surucua-dourado", X + "Trogon rufus");
        obs.put("chorozinho-de-asa-vermelha-do-norte", X + "Herpsilochmus rufimarginatus");
        obs.put("formigueiro-liso-do-solimoes", X + "Myrmoborus lugubris");
        obs.put("formigueiro-liso-do-rio-negro", X + "Myrmoborus lugubris");
        obs.put("papa-taoca-do-tapajos", X + "Pyriglena leuconota");
        obs.put("papa-taoca-do-pantanal", X + "Pyriglena leuconota");
        obs.put("meia-lua-de-coleira-dupla", X + "Melanopareia torquata");
        obs.put("tovaca-do-tapajos", X + "Myrmothera campanisona");
        obs.put("arapacu-pardo-de-mato-grosso", X + "Dendrocincla fuliginosa");
        obs.put("arapacu-galinha-ocidental", X + "Dendrexetastes rufigula");
        obs.put("arapacu-galinha-do-para", X + "Dendrexetastes rufigula");
        obs.put("arapacu-meio-barrado-do-xingu", X + "Dendrocolaptes picumnus");
        obs.put("tangara-de-coroa-amarela", X + "Chiroxiphia pareola");
        obs.put("tesourinha-do-norte", X + "Tyrannus savana");
        obs.put("uirapuru-do-imeri", X + "Cyphorhinus arada");
        obs.put("uirapuru-ferrugineo", X + "Cyphorhinus arada");
        obs.put("uirapuru-de-orelha-alaranjada", X + "Cyphorhinus arada");
        obs.put("uirapuru-de-flancos-cinza", X + "Cyphorhinus arada");
        obs.put("balanca-rabo-de-roraima", X + "Polioptila plumbea");
        obs.put("balanca-rabo-do-nordeste", X + "Polioptila plumbea");
        obs.put("balanca-rabo-do-acre", X + "Polioptila plumbea");
        obs.put("caraxue-da-campina", X + "Turdus ignobilis");
        obs.put("caraxue-da-varzea", X + "Turdus ignobilis");
        obs.put("tico-tico-de-costas-cinza", X + "Arremon flavirostris");
        obs.put("carretao", X + "Agelasticus cyanopus");
        obs.put("furriel", X + "Caryothraustes canadensis");
        return obs;
    }

    /**
     * Keys are new folder names and values are existing ones. Several values, such as
     * "asa-de-sabre-da-guiana", "papa-taoca-de-belem" and "arapacu-galinha-da-guiana", are folders
     * that only exist after the matching LoadMove rename has run.
     */
    HashMap<String, String> LoadCopy() {        // COPIES new folders from the old ones (includes: new, splits AND lumps!).
        HashMap<String, String> copiar = new HashMap<>();
        /* Which ones produce copies for creating new folders?
           + sp1 or sp2 munched and renamed to new name
           + sp1 renamed to new name
           + sp1 lumped to sp2 existing name (need to copy as were different populations)
           + sp1 lumped to new name (need to copy as were different populations)
           + sp1 copied into TWO new folders (need to copy old files to the new taxonomy)
           NOTE: both Move and Copy are executed, so anything you do in one will be repeated in the other! */
        // NEW                                                          old
        copiar.put("surucua-dourado-da-amazonia", "surucua-dourado");
        copiar.put("carretao-do-oeste", "carretao");
        copiar.put("furriel-do-norte", "furriel");
        copiar.put("corujinha-de-belem", "corujinha-relogio");
        copiar.put("zabele", "jao-do-sul");
        copiar.put("aracua-guarda-faca", "aracua-pintado");
        copiar.put("aracuazinho", "aracua-pequeno");
        copiar.put("rabo-branco-de-barriga-cinza", "rabo-branco-de-bico-reto");
        copiar.put("asa-de-sabre-de-cauda-escura", "asa-de-sabre-da-guiana");
        copiar.put("asa-de-sabre-do-espinhaco", "asa-de-sabre-da-guiana");
        copiar.put("macarico-grande-de-asa-branca", "macarico-de-asa-branca");
        copiar.put("barbudo-rajado-pequeno", "barbudo-rajado");
        copiar.put("chorozinho-de-asa-vermelha-do-norte", "chorozinho-de-asa-vermelha");
        copiar.put("formigueiro-liso-do-solimoes", "formigueiro-liso-do-para");
        copiar.put("formigueiro-liso-do-rio-negro", "formigueiro-liso-do-para");
        copiar.put("papa-taoca-do-tapajos", "papa-taoca-de-belem");
        copiar.put("papa-taoca-do-pantanal", "papa-taoca-de-belem");
        copiar.put("meia-lua-de-coleira-dupla", "meia-lua-do-cerrado");
        copiar.put("tovaca-do-tapajos", "tovaca-patinho");
        copiar.put("arapacu-pardo-de-mato-grosso", "arapacu-pardo");
        copiar.put("arapacu-galinha-ocidental", "arapacu-galinha-da-guiana");
        copiar.put("arapacu-galinha-do-para", "arapacu-galinha-da-guiana");
        copiar.put("arapacu-meio-barrado-do-xingu", "arapacu-meio-barrado");
        copiar.put("tangara-de-coroa-amarela", "tangara-principe");
        copiar.put("tesourinha-do-norte", "tesourinha");
        copiar.put("uirapuru-do-imeri", "uirapuru-da-guiana");
        copiar.put("uirapuru-ferrugineo", "uirapuru-da-guiana");
        copiar.put("uirapuru-de-orelha-alaranjada", "uirapuru-da-guiana");
        copiar.put("uirapuru-de-flancos-cinza", "uirapuru-da-guiana");
        copiar.put("balanca-rabo-de-roraima", "balanca-rabo-de-chapeu-preto");
        copiar.put("balanca-rabo-do-nordeste", "balanca-rabo-de-chapeu-preto");
        copiar.put("balanca-rabo-do-acre", "balanca-rabo-de-chapeu-preto");
        copiar.put("caraxue-da-campina", "caraxue-dos-tepuis");
        copiar.put("caraxue-da-varzea", "caraxue-dos-tepuis");
        copiar.put("tico-tico-de-costas-cinza", "tico-tico-de-bico-amarelo");
        return copiar;
    }

    /**
     * Keys are new names and values are old names. No old name here is also a new name here, so
     * the unspecified iteration order of the HashMap cannot chain two renames. The same pairs
     * drive the user list rewrite in UpdateUserLists.
     */
    HashMap<String, String> LoadMove() {        // MOVES new folders from the old ones. check Move()
        HashMap<String, String> mover = new HashMap<>();
        mover.put("fragata", "tesourao");
        mover.put("atoba-pardo", "atoba");
        mover.put("garca-branca-grande", "garca-branca");
        mover.put("gaviao-pombo-grande", "gaviao-pombo");
        mover.put("ariramba-de-cauda-ruiva", "ariramba");
        mover.put("periquito-rico", "periquito-verde");
        mover.put("maitaca-verde", "maitaca");
        mover.put("tiriba-de-testa-vermelha", "tiriba");
        mover.put("ditui", "trovoada");
        mover.put("sabia-barranco", "sabia-branco");
        mover.put("tecelao", "japuira");
        mover.put("fragata-pequena", "tesourao-pequeno");
        mover.put("filipe-do-tepui", "felipe-do-tepui");
        mover.put("caraxue-dos-tepuis", "caraxue-de-bico-preto");
        mover.put("inhambu-serra", "inambu-serra");
        mover.put("inhambu-galinha", "inambu-galinha");
        mover.put("inhambu-pixuna", "inambu-pixuna");
        mover.put("inhambuguacu", "inambuguacu");
        mover.put("inhambu-relogio", "inambu-relogio");
        mover.put("inhambu-de-pe-cinza", "inambu-de-pe-cinza");
        mover.put("inhambu-de-perna-vermelha", "inambu-de-perna-vermelha");
        mover.put("inhambu-de-coroa-preta", "inambu-de-coroa-preta");
        mover.put("inhambu-anhanga", "inambu-anhanga");
        mover.put("inhambu-carijo", "inambu-carijo");
        mover.put("inhambu-anhangai", "inambu-anhangai");
        mover.put("inhambu-chororo", "inambu-chororo");
        mover.put("inhambu-chinta", "inambu-chinta");
        mover.put("codorna-carape", "codorninha");
        mover.put("marreca-ananai", "ananai");
        mover.put("pomba-asa-branca", "asa-branca");
        mover.put("rolinha-roxa", "rolinha");
        mover.put("rolinha-fogo-apagou", "fogo-apagou");
        mover.put("papa-lagarta-acanelado", "papa-lagarta");
        mover.put("rabo-branco-de-sobre-amarelo", "besourao-de-sobre-amarelo");
        mover.put("rabo-branco-de-bico-grande", "besourao-de-bico-grande");
        mover.put("asa-de-sabre-da-guiana", "asa-de-sabre-cinza");
        mover.put("beija-flor-de-costas-violeta", "beija-flor-de-costas-violetas");
        mover.put("pisa-nagua-de-bico-grosso", "falaropo-de-bico-grosso");
        mover.put("rabo-de-palha-de-bico-vermelho", "rabo-de-palha");
        mover.put("pinguim-de-magalhaes", "pinguim");
        mover.put("albatroz-de-coroa-branca", "albatroz-arisco");
        mover.put("fura-bucho-de-cara-cinza", "fura-buxo-de-cara-cinza");
        mover.put("fragata-grande", "tesourao-grande");
        mover.put("urubu-preto", "urubu");
        mover.put("gaviao-caracoleiro", "caracoleiro");
        mover.put("corujinha-das-guianas", "corujinha-orelhuda");
        mover.put("udu-de-coroa-azul", "udu");
        mover.put("pica-pau-avermelhado", "picapauzinho-avermelhado");
        mover.put("pica-pau-de-testa-pintada", "picapauzinho-de-testa-pintada");
        mover.put("pica-pau-verde-carijo", "picapauzinho-verde-carijo");
        mover.put("pica-pau-da-taboca", "pica-pau-do-parnaiba");
        mover.put("papagaio-verdadeiro", "papagaio");
        mover.put("periquito-santo-do-norte", "tuim-de-bico-escuro-do-norte");
        mover.put("periquito-santo-de-bico-escuro", "tuim-de-bico-escuro");
        mover.put("periquito-santo", "tuim-santo");
        mover.put("cara-suja-do-pantanal", "tiriba-de-cauda-vermelha");
        mover.put("tiriba-do-parana", "tiriba-de-pfrimer");
        mover.put("jandaia-verdadeira", "jandaia");
        mover.put("formigueiro-liso-do-para", "formigueiro-liso");
        mover.put("papa-taoca-de-belem", "papa-taoca");
        mover.put("choquinha-duble", "trovoada-de-bertoni");
        mover.put("choquinha-listrada", "trovoada-listrada");
        mover.put("meia-lua-do-cerrado", "tapaculo-de-colarinho");
        mover.put("tapaculo-da-varzea", "macuquinho-da-varzea");
        mover.put("arapacu-galinha-da-guiana", "arapacu-galinha");
        mover.put("joao-xique-xique", "joao-chique-chique");
        mover.put("anambe-turquesa", "cotinga-azul");
        mover.put("anambe-de-garganta-encarnada", "cotinga-de-garganta-encarnada");
        mover.put("anambe-roxo", "bacacu");
        mover.put("anambe-de-rabo-branco", "bacacu-preto");
        mover.put("anambe-de-asa-branca", "bacacu-de-asa-branca");
        mover.put("maria-de-peito-marchetado", "maria-de-peito-machetado");
        mover.put("sebinho-de-penacho", "caga-sebinho-de-penacho");
        mover.put("poaieiro-de-chico-mendes", "poiaeiro-de-chico-mendes");
        mover.put("poaieiro-da-guiana", "poiaeiro-da-guiana");
        mover.put("poaieiro-de-pata-fina", "poiaeiro-de-pata-fina");
        mover.put("poaieiro-de-sobrancelha", "poiaeiro-de-sobrancelha");
        mover.put("piui-verdadeiro-do-leste", "piui");
        mover.put("maria-preta-do-igapo", "pretinho-do-igapo");
        mover.put("juruviara-de-noronha", "sebito");
        mover.put("uirapuru-da-guiana", "uirapuru");
        mover.put("sabiazinho-norte-americano", "sabia-norte-americano");
        mover.put("sabiazinho-de-cara-cinza", "sabia-de-cara-cinza");
        mover.put("sabiazinho-de-oculos", "sabia-de-oculos");
        mover.put("caminheiro-dourado", "caminheiro-grande");
        mover.put("gaturamo-verdadeiro", "gaturamo");
        mover.put("chupim-do-brejo", "chopim-do-brejo");
        mover.put("abana-rabo-de-baixada", "mariquita-boreal");
        mover.put("trinca-ferro-gonga", "sabia-gonga");
        mover.put("cigarrinha-do-sul", "cigarra");
        mover.put("papa-capim-de-costas-cinza", "papa-capim-de-costas-cinzas");
        mover.put("caboclinho-coroado", "caboclinho-branco");
        mover.put("saira-pintor", "pintor");
        return mover;
    }

    /**
     * Obs creates INFO_DIR/furriel/obs.txt, because "furriel" is a key of LoadObs. After a run
     * that got that far, this returns false; it only returns true when the furriel info folder
     * exists without that note.
     */
    public boolean HasToExecute() {
        File n = new File(AveActivity.INFO_DIR, "furriel");
        File m = new File(AveActivity.INFO_DIR, "furriel/obs.txt");
        return (n.exists() && ! m.exists());
    }

    /**
     * Each non-empty line is read as "bird;lists" and the bird is replaced when it equals an old
     * name in the map. For example, "tiriba;A,B" becomes "tiriba-de-testa-vermelha;A,B", and a
     * line "tiriba" with no ';' becomes "tiriba-de-testa-vermelha;". Empty lines are dropped from
     * the rebuilt text.
     */
    public void UpdateUserLists(HashMap<String, String> mover) {
        File UserLists = AveActivity.USERLISTS;
        if (! UserLists.exists() || mover == null || mover.size() == 0)
            return;
        FileInputStream fis;
        StringBuilder all = new StringBuilder();
        String bird;
        // Counts replaced lines for the success message; changed records whether at least one line
        // was replaced.
        int x = 0;
        boolean changed = false;
        try {
            fis = new FileInputStream (UserLists);
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(fis, Envirs.MyEncoding));
                String line, lists;
                while( (line = br.readLine()) != null ) {
                    if (!line.isEmpty()) {
                        Set<Map.Entry<String, String>> entrySet = mover.entrySet();
                        // Only the first two ';'-separated fields are kept when the line is
                        // rebuilt.
                        String[] lp = line.split(";");
                        bird = lp[0];
                        lists = lp.length > 1 ? lp[1] : "";
                        for (Map.Entry<String, String> pairs : entrySet) {
                            if (pairs.getValue().equals(bird)) {
                                bird = pairs.getKey();
                                changed = true;
                                x++;
                                // Stops at the first old name that matches, so each line is
                                // renamed at most once per call.
                                break;
                            }
                        }
                        // Each kept line is prefixed with "\n"; the trim before writing removes
                        // the leading newline of the first line.
                        all.append("\n").append(bird).append(";").append(lists);
                    }
                }
                // The file is rewritten only when a name changed; otherwise it is left as it was.
                if (changed) {
                    File origdir = new File(AveActivity.ORNITO_DIR, "ImportedLists");
                    // && binds tighter than ||, so this fails when the ImportedLists folder is
                    // missing and cannot be created, or when moving the original aside fails. The
                    // rename is tried only once the folder exists, and the new content is written
                    // only after the original has been kept as "<name>.preupdate".
                    if (!origdir.isDirectory() && !origdir.mkdirs() ||
                            !UserLists.renameTo(new File(origdir, UserLists.getName() + ".preupdate"))) {
                        Log.e("UpdateCBRO", "###### ERROR moving " + UserLists.getName() + " file\nto ImportedLists folder!" +
                                   "\n\nNo write permissions\nin Main Folder??");
                    } else {
                        SearchOut g = new SearchOut();
                        // changed is reused here to hold whether the rewrite succeeded, which
                        // picks the message formatted with x or the error string.
                        changed = g.appendtofile(context, UserLists, false, all.toString().trim(), null, null);
                        Log.w("UpdateCBRO", changed ? context.getResources().getString(R.string.mlup, x) : context.getResources().getString(R.string.ewml));
                    }
                } else {
                    Log.w("UpdateCBRO", "###### Unchanged " + UserLists.getName() + " file.");
                }
            } finally {
                // Closing the stream releases the file handle even when reading or rewriting
                // threw; the IOException is then logged by the outer catch.
                fis.close();
            }
        } catch (IOException e) {
            Log.e("UpdateCBRO", "###### ERROR opening " + UserLists.getName() + " file.");
            e.printStackTrace();
        }
    }
}
