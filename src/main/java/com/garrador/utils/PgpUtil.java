/*
 * Encrypts whole files, streams and short strings with a public key through FaceGarraDor.EncData.
 * It also reads a public key text and computes SHA-1 digests. encPhotoInfo and decodePhotoInfo are
 * inverses: the first inserts an FF FE marker, a two-byte length and a custom block after the
 * first 20 bytes of an image, and the second splits that block back out. Errors are printed and
 * never thrown, except from readPublicKeyString and getSHA.
 */
package com.garrador.utils;

import android.util.Base64;
import android.util.Log;

import com.dravelin.FaceSDK.FaceGarraDor;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PgpUtil
{
    private final static String TAG = "PgpUtil";

    public static void buildPGPFile(String srcFilePath, String destinationFilePath, String pubkey)
    {
        Log.e(TAG, "buildPGPFile...");
        buildPGPFile_jni(srcFilePath, destinationFilePath, pubkey);
    }

    public static void buildPGPFromStream(InputStream inFile, OutputStream outFile, int fileSize, String pubkey)
    {
        Log.d(TAG, "buildPGPFromStream start");
        buildPGPFromStream_jni(inFile, outFile, fileSize, pubkey);
        Log.d(TAG, "buildPGPFromStream end");
    }

    /**
     * The whole input is read with one read call. If that call returns fewer than fileSize bytes,
     * nothing is written. Example: a 1000-byte input gets a 1976-byte output buffer.
     */
    private static void buildPGPFromStream_jni(InputStream inFile, OutputStream outFile, int fileSize, String pubEccKey)
    {
        byte[] src_raw = new byte[fileSize];
        byte[] enc_raw = new byte[fileSize + 256 + 720];
        try
        {
            if (fileSize == inFile.read(src_raw))
            {
                Log.d(TAG, "Begin EncData enc_raw Len = " + enc_raw.length);

                // A positive return is used as the count of bytes written into enc_raw.
                int nEncLen = FaceGarraDor.EncData(src_raw, src_raw.length, pubEccKey.getBytes(), enc_raw);
                Log.d(TAG, "After EncData nEncLen=" + nEncLen);
                if (nEncLen > 0)
                {
                    outFile.write(enc_raw, 0, nEncLen);
                    outFile.flush();
                }
            }
        }
        catch (Throwable e)
        {
            // Any failure, even an Error, is printed and swallowed, so callers cannot tell that
            // nothing was written.
            e.printStackTrace();
        }
    }

    public static void buildPGPFile_jni(String srcPath, String destinationFile, String pubEccKey)
    {
        File srcFile = new File(srcPath);
        int fileSize = (int)srcFile.length();
        // The destination is truncated, not appended to. If the source cannot be opened, the
        // destination is never created, because resources open in order.
        try (FileInputStream fis = new FileInputStream(srcFile);
             FileOutputStream fos = new FileOutputStream(new File(destinationFile), false))
        {
            buildPGPFromStream_jni(fis, fos, fileSize, pubEccKey);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Drops lines starting with '-' and joins the rest with '\r'; an empty line is kept as an empty
     * entry. A null stream is reported as a plain Exception.
     */
    public static String readPublicKeyString(InputStream keyIn) throws Exception
    {
        try
        {
            // Uses the platform default charset. Example: "-----BEGIN", "AAA", "BBB", "-----END"
            // gives "AAA\rBBB\r"; an empty stream gives "".
            BufferedReader br = new BufferedReader(new InputStreamReader(keyIn));
            String readLine = null;
            StringBuilder sb = new StringBuilder();
            while ((readLine = br.readLine()) != null)
            {
                if (readLine.startsWith("-"))
                {
                    continue;
                }
                else
                {
                    sb.append(readLine);
                    sb.append('\r');
                }
            }
            return sb.toString();
        }
        catch (IOException e)
        {
            throw new Exception("公钥数据流读取错误");
        }
        catch (NullPointerException e)
        {
            throw new Exception("公钥输入流为空");
        }
    }

    /**
     * 计算 SHA-1 信息摘要
     *
     * @throws NoSuchAlgorithmException
     */
    public static byte[] getSHA(byte[] val) throws NoSuchAlgorithmException
    {
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        sha.update(val);
        // Returns a 20-byte digest.
        return sha.digest();
    }

    public static String EncHardwareInfo(String hwinfo, String pubEccKey)
    {
        String enc_success = null;
        byte[] hwinfoBytes = hwinfo.getBytes();
        // The output buffer is the input length plus 256 bytes.
        byte[] enc_raw = new byte[hwinfoBytes.length + 256];
        int nEncLen = FaceGarraDor.EncData(hwinfoBytes, hwinfoBytes.length, pubEccKey.getBytes(), enc_raw);
        if (nEncLen > 0)
        {
            byte[] enc = new byte[nEncLen];
            System.arraycopy(enc_raw, 0, enc, 0, nEncLen);
            // Returns null when EncData returns 0 or less. Base64.DEFAULT inserts line breaks into
            // longer output.
            enc_success = Base64.encodeToString(enc, Base64.DEFAULT);
        }
        return enc_success;
    }

    public static void encPhotoInfo(InputStream in, byte[] info, String outputPath)
    {
        byte[] len20 = new byte[20];
        int len = info.length;
        byte[] buffer = new byte[1024];
        int ln = 0;
        // The input stream is not closed here; the caller owns it.
        try (FileOutputStream fos = new FileOutputStream(new File(outputPath)))
        {
            //1.读取原始数据的20个字节
            in.read(len20, 0, len20.length);
            fos.write(len20);
            //2.插入标准标识 FF FE xx xx
            fos.write(0xff);
            fos.write(0xfe);
            // Big-endian length of info plus the two length bytes. Example: 300 bytes of info
            // gives 302, written as 01 2E. Only the low 16 bits are stored.
            fos.write((((len + 2) / 256) & 0xff));
            fos.write((len + 2) & 0xff);
            //3.插入自定义头
            fos.write(info);
            //读取后面数据
            while ((ln = in.read(buffer)) != -1)
            {
                fos.write(buffer, 0, ln);
            }

            fos.flush();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 on success, -1 if the FF FE marker is missing, and -2 on a bad length or any
     * exception. The first 20 bytes are already written to outSourceImage before either check.
     */
    public static int decodePhotoInfo(InputStream inSourceImage, OutputStream outSourceImage, OutputStream outSmallImage)
    {
        byte[] len20 = new byte[20];
        byte[] buf = new byte[1024];
        int len = 0;
        int totallen = 0;
        try
        {
            // available() is used as the total size for the range check below.
            totallen = inSourceImage.available();
            //1. 复制原始数据的20个字节
            inSourceImage.read(len20);
            outSourceImage.write(len20);

            //2.检查标识FF、FE
            inSourceImage.read(len20, 0, 2);
            int h = 0xff & len20[0];
            int l = 0xff & len20[1];
            Log.i(TAG, "info h:" + h + "..l:" + l);
            if (h != 0xff || l != 0xfe)
            {
                return -1;
            }

            //3. 解析自定义头文件 
            inSourceImage.read(len20, 0, 2);
            int a = 0xff & len20[0];
            int b = 0xff & len20[1];
            int totalLen = a * 256 + b;
            Log.i(TAG, "decodePhotoInfo--sub pic len:" + totalLen);
            if (totalLen > 0 && totalLen < totallen)
            {
                // The stored length counts its own two bytes. Example: 01 2E gives 302, so 300
                // bytes go to outSmallImage.
                byte[] buffer = new byte[totalLen - 2];
                new DataInputStream(inSourceImage).readFully(buffer);
                outSmallImage.write(buffer);

            }            
            else
            {
                return -2;
            }

            // The rest of the input is copied, so outSourceImage receives the image without the
            // inserted block.
            while ((len = inSourceImage.read(buf)) != -1)
            {
                outSourceImage.write(buf, 0, len);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            return -2;
        }
        return 0;
    }
}
