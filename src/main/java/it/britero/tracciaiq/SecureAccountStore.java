/*
 * Keeps a JSON account record on disk, encrypted with an AES-GCM key held in the Android keystore.
 * write encrypts the serialised object and stores the IV and ciphertext as Base64 fields of a JSON
 * envelope through AtomicFile, and read reverses this. Both methods are synchronized, so reads and
 * writes on one store never interleave.
 */
package it.britero.tracciaiq;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class SecureAccountStore {
    private static final String ALIAS="haccpiq-account-v1";
    private final AtomicFile file;
    SecureAccountStore(Context c){file=new AtomicFile(new File(c.getFilesDir(),"haccpiq-account.enc"));}
    /**
     * Creates the key on first use; later calls find the alias and reuse the same key, so earlier
     * files stay readable.
     */
    private SecretKey key()throws Exception{KeyStore ks=KeyStore.getInstance("AndroidKeyStore");ks.load(null);if(!ks.containsAlias(ALIAS)){KeyGenerator kg=KeyGenerator.getInstance("AES","AndroidKeyStore");kg.init(new KeyGenParameterSpec.Builder(ALIAS,KeyProperties.PURPOSE_ENCRYPT|KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM").setEncryptionPaddings("NoPadding").build());kg.generateKey();}return (SecretKey)ks.getKey(ALIAS,null);}
    synchronized JSONObject read()throws Exception{
        // Returns an empty object when neither the file nor AtomicFile's backup exists; otherwise
        // readFully can fall back to the backup.
        if(!file.getBaseFile().exists()&&!new File(file.getBaseFile()+".bak").exists())return new JSONObject();
        byte[] raw=file.readFully(); if(raw.length>512*1024)throw new Exception("Account cache too large");
        // Reuses the IV stored by write with a 128-bit tag; a changed file or a different key
        // makes doFinal throw instead of returning data.
        JSONObject envelope=new JSONObject(new String(raw,StandardCharsets.UTF_8));Cipher c=Cipher.getInstance("AES/GCM/NoPadding");c.init(Cipher.DECRYPT_MODE,key(),new GCMParameterSpec(128,Base64.decode(envelope.getString("iv"),Base64.NO_WRAP)));
        return new JSONObject(new String(c.doFinal(Base64.decode(envelope.getString("data"),Base64.NO_WRAP)),StandardCharsets.UTF_8));
    }
    /**
     * No IV is passed to init, so the cipher generates a fresh one for each write and getIV
     * retrieves it for the envelope.
     */
    synchronized void write(JSONObject value)throws Exception{Cipher c=Cipher.getInstance("AES/GCM/NoPadding");c.init(Cipher.ENCRYPT_MODE,key());byte[] enc=c.doFinal(value.toString().getBytes(StandardCharsets.UTF_8));
        JSONObject env=new JSONObject().put("iv",Base64.encodeToString(c.getIV(),Base64.NO_WRAP)).put("data",Base64.encodeToString(enc,Base64.NO_WRAP));
        // On failure, failWrite discards the partial file and the previous contents remain.
        FileOutputStream out=null;try{out=file.startWrite();out.write(env.toString().getBytes(StandardCharsets.UTF_8));file.finishWrite(out);}catch(Exception e){if(out!=null)file.failWrite(out);throw e;}}
}
